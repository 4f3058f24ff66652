/*
 * Holds one resolved box: id, service name, address, port.
 */
package fr.ellazo.telecommandetv

data class TvDevice(
    val id: String,
    val serviceName: String,
    val address: String,
    val port: Int
)
