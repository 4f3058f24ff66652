// Stand-in for Android's NSD service behind android.net.nsd.NsdManager, which Robolectric does not
// run: a Robolectric shadow, registered in src/test/resources/robolectric.properties, that keeps an
// in-process registry of the registered services and reports them to the discovery listeners of
// their type, found when registered and lost when unregistered.
package fr.ellazo.telecommandetv.stubs

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(NsdManager::class)
class StandInNsdManager {

    @Implementation
    protected fun registerService(
        serviceInfo: NsdServiceInfo,
        protocolType: Int,
        listener: NsdManager.RegistrationListener
    ) {
        val discoveries = synchronized(lock) {
            require(listener !in registered) { "listener already in use" }
            registered[listener] = serviceInfo
            listenersOf(serviceInfo.serviceType)
        }
        listener.onServiceRegistered(serviceInfo)
        discoveries.forEach { it.onServiceFound(announced(serviceInfo)) }
    }

    @Implementation
    protected fun unregisterService(listener: NsdManager.RegistrationListener) {
        val (serviceInfo, discoveries) = synchronized(lock) {
            val serviceInfo = registered.remove(listener)
            requireNotNull(serviceInfo) { "listener not registered" }
            serviceInfo to listenersOf(serviceInfo.serviceType)
        }
        listener.onServiceUnregistered(serviceInfo)
        discoveries.forEach { it.onServiceLost(announced(serviceInfo)) }
    }

    @Implementation
    protected fun discoverServices(
        serviceType: String,
        protocolType: Int,
        listener: NsdManager.DiscoveryListener
    ) {
        val services = synchronized(lock) {
            require(listener !in discoveries) { "listener already in use" }
            discoveries[listener] = serviceType
            registered.values.filter { sameType(it.serviceType, serviceType) }
        }
        listener.onDiscoveryStarted(serviceType)
        services.forEach { listener.onServiceFound(announced(it)) }
    }

    @Implementation
    protected fun stopServiceDiscovery(listener: NsdManager.DiscoveryListener) {
        val serviceType = synchronized(lock) { discoveries.remove(listener) }
        requireNotNull(serviceType) { "listener not registered" }
        listener.onDiscoveryStopped(serviceType)
    }

    @Implementation
    protected fun resolveService(serviceInfo: NsdServiceInfo, listener: NsdManager.ResolveListener) {
        val service = synchronized(lock) {
            registered.values.find {
                it.serviceName == serviceInfo.serviceName && sameType(it.serviceType, serviceInfo.serviceType)
            }
        }
        if (service == null) {
            listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR)
            return
        }
        listener.onServiceResolved(announced(service).apply {
            host = service.host
            port = service.port
        })
    }

    companion object {
        private val lock = Any()
        private val registered = LinkedHashMap<NsdManager.RegistrationListener, NsdServiceInfo>()
        private val discoveries = LinkedHashMap<NsdManager.DiscoveryListener, String>()

        @JvmStatic
        @Resetter
        fun reset() {
            synchronized(lock) {
                registered.clear()
                discoveries.clear()
            }
        }

        private fun listenersOf(serviceType: String) =
            discoveries.filterValues { sameType(it, serviceType) }.keys.toList()

        private fun sameType(first: String, second: String) = first.trim('.') == second.trim('.')

        /** What discovery sees of a service before it is resolved: its name and its type. */
        private fun announced(serviceInfo: NsdServiceInfo) = NsdServiceInfo().apply {
            serviceName = serviceInfo.serviceName
            serviceType = serviceInfo.serviceType.trim('.') + "."
        }
    }
}
