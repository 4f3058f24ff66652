// Stand-in for Android's NSD service behind android.net.nsd.NsdManager, which Robolectric does not
// run: a Robolectric shadow, registered in src/test/resources/robolectric.properties, that keeps an
// in-process registry of the registered services and reports them to the discovery listeners of
// their type, found when registered and lost when unregistered.
package fr.ellazo.telecommandetv.stubs

import android.app.Application
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(NsdManager::class)
class StandInNsdManager {

    /**
     * Callbacks here run synchronously inside the call, on the caller's thread, and protocolType
     * is ignored. The platform NsdManager rejects any protocol other than PROTOCOL_DNS_SD and
     * delivers its callbacks later, not within the call.
     */
    @Implementation
    protected fun registerService(
        serviceInfo: NsdServiceInfo,
        protocolType: Int,
        listener: NsdManager.RegistrationListener
    ) {
        val discoveries = registry {
            require(listener !in registered) { "listener already in use" }
            registered[listener] = serviceInfo
            listenersOf(serviceInfo.serviceType)
        }
        listener.onServiceRegistered(serviceInfo)
        discoveries.forEach { it.onServiceFound(announced(serviceInfo)) }
    }

    @Implementation
    protected fun unregisterService(listener: NsdManager.RegistrationListener) {
        val (serviceInfo, discoveries) = registry {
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
        val services = registry {
            require(listener !in discoveries) { "listener already in use" }
            discoveries[listener] = serviceType
            registered.values.filter { sameType(it.serviceType, serviceType) }
        }
        listener.onDiscoveryStarted(serviceType)
        services.forEach { listener.onServiceFound(announced(it)) }
    }

    @Implementation
    protected fun stopServiceDiscovery(listener: NsdManager.DiscoveryListener) {
        val serviceType = registry { discoveries.remove(listener) }
        requireNotNull(serviceType) { "listener not registered" }
        listener.onDiscoveryStopped(serviceType)
    }

    @Implementation
    protected fun resolveService(serviceInfo: NsdServiceInfo, listener: NsdManager.ResolveListener) {
        val service = registry {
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
        private val registered = LinkedHashMap<NsdManager.RegistrationListener, NsdServiceInfo>()
        private val discoveries = LinkedHashMap<NsdManager.DiscoveryListener, String>()
        private var owner: Application? = null

        /** Runs [body] on the registry, emptied for each new application, that is for each test. */
        @Synchronized
        private fun <T> registry(body: () -> T): T {
            val application = RuntimeEnvironment.getApplication()
            if (owner !== application) {
                registered.clear()
                discoveries.clear()
                owner = application
            }
            return body()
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
