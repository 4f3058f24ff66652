/*
 * Finds Android TV remote services on the local network through NSD and reports them as a list
 * sorted by name. Found services wait in a queue and are resolved one at a time. resolveNext
 * starts a resolve only when none is running, and finishResolve clears the flag and pulls the next
 * one. Each change posts a snapshot and a count message to the main thread. startDiscovery does
 * nothing while a listener is registered, so stopDiscovery must run before discovery can start
 * again.
 */
package fr.ellazo.telecommandetv

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import java.util.ArrayDeque

class TvDiscoveryManager(
    context: Context,
    private val onDevicesChanged: (List<TvDevice>) -> Unit,
    private val onStatusChanged: (String) -> Unit
) {
    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Keyed by service name, which is also the device id; insertion order is replaced by the name
     * sort in emitDevices.
     */
    private val devices = linkedMapOf<String, TvDevice>()
    private val pendingServices = ArrayDeque<NsdServiceInfo>()
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    private var resolving = false

    fun startDiscovery() {
        if (discoveryListener != null) return
        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                postStatus("Erreur de recherche : $errorCode")
                // Dropping the failed listener lets a later startDiscovery register a new one.
                stopDiscovery()
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                postStatus("Erreur arrêt recherche : $errorCode")
            }

            override fun onDiscoveryStarted(serviceType: String) {
                postStatus("Recherche des Mi Box...")
            }

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                if (serviceInfo.serviceType.contains("_androidtvremote2._tcp")) {
                    synchronized(pendingServices) {
                        // A name that is already resolved or already queued is skipped, so each
                        // service is queued only once while it stays listed.
                        val already = devices.containsKey(serviceInfo.serviceName) ||
                            pendingServices.any { it.serviceName == serviceInfo.serviceName }
                        if (!already) pendingServices.add(serviceInfo)
                    }
                    resolveNext()
                }
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                // Removes both the resolved device and any queued copy, so a lost service is not
                // resolved later.
                devices.remove(serviceInfo.serviceName)
                synchronized(pendingServices) {
                    pendingServices.removeAll { it.serviceName == serviceInfo.serviceName }
                }
                emitDevices()
            }

            override fun onDiscoveryStopped(serviceType: String) {
                postStatus("Recherche arrêtée")
            }
        }
        discoveryListener = listener
        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    @Synchronized
    private fun resolveNext() {
        if (resolving) return
        val next = synchronized(pendingServices) {
            if (pendingServices.isEmpty()) null else pendingServices.removeFirst()
        } ?: return
        resolving = true
        resolveService(next)
    }

    @Suppress("DEPRECATION")
    private fun resolveService(serviceInfo: NsdServiceInfo) {
        nsdManager.resolveService(serviceInfo, object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                finishResolve()
            }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                // A missing host gives a placeholder address instead of failing.
                val address = serviceInfo.host?.hostAddress ?: "IP inconnue"
                val device = TvDevice(
                    id = serviceInfo.serviceName,
                    serviceName = serviceInfo.serviceName,
                    address = address,
                    port = serviceInfo.port
                )
                devices[device.id] = device
                emitDevices()
                // The failure callback calls finishResolve too, so one failed resolve does not
                // stall the queue.
                finishResolve()
            }
        })
    }

    @Synchronized
    private fun finishResolve() {
        resolving = false
        resolveNext()
    }

    private fun emitDevices() {
        // The sorted copy is made before posting, so later map changes do not affect what the main
        // thread receives.
        val snapshot = devices.values.sortedBy { it.serviceName }
        mainHandler.post {
            onDevicesChanged(snapshot)
            // With 0 devices the status goes back to the searching text, with 1 it uses the
            // singular text, and with 3 it reads "3 Mi Box détectées ✅".
            val message = when (snapshot.size) {
                0 -> "Recherche des Mi Box..."
                1 -> "1 Mi Box détectée ✅"
                else -> "${snapshot.size} Mi Box détectées ✅"
            }
            onStatusChanged(message)
        }
    }

    fun stopDiscovery() {
        val listener = discoveryListener ?: return
        try {
            nsdManager.stopServiceDiscovery(listener)
        } catch (_: Exception) {
            // Ignored: the listener is dropped either way.
        }
        // Cleared even if stopping throws, so startDiscovery can always register again.
        discoveryListener = null
    }

    private fun postStatus(message: String) {
        mainHandler.post { onStatusChanged(message) }
    }

    companion object {
        private const val SERVICE_TYPE = "_androidtvremote2._tcp."
    }
}
