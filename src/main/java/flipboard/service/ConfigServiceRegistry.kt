package flipboard.service

import app.store.JsonHelper
import flipboard.model.ConfigService
import flipboard.model.ConfigServices

/**
 * Holds the service configurations from services.json, indexed by service id and by content domain.
 */
object ConfigServiceRegistry {

    /**
     * Null until the first successful parse; the getters then return empty maps.
     */
    private var sServicesById: Map<String, ConfigService>? = null
    private var sServicesByDomain: Map<String, ConfigService>? = null

    init {
        // Parses the resource once on first access of this object, then subscribes for later
        // updates.
        FlipboardManager.instance.getOrCreateWatchedFile("services.json").run {
            // Parse the current contents, then again on every update of the resource
            parseServices(this)
            updates().doOnNext { parseServices(it) }.subscribe()
        }
    }

    @JvmStatic
    val servicesByDomain: Map<String, ConfigService>
        get() = sServicesByDomain ?: emptyMap()

    @JvmStatic
    val servicesById: Map<String, ConfigService>
        get() = sServicesById ?: emptyMap()

    /**
     * Parse [ConfigServices] json and store parsed objects in [sServicesById] and [sServicesByDomain]
     */
    private fun parseServices(resource: WatchedFile) {
        // Unparseable json keeps the previous maps unchanged.
        val bytes = resource.readBytes()
        val services = JsonHelper.fromBytes(bytes, ConfigServices::class.java) ?: return
        // parse services and set up ConfigService objects for domains & account types
        val servicesById = LinkedHashMap<String, ConfigService>()
        val servicesByDomain = LinkedHashMap<String, ConfigService>()
        // Services with id "googleplus" or "facebook" are skipped entirely.
        services.services.forEach { service ->
            if (service.id != "googleplus" && service.id != "facebook") {

                service.fromServer = true
                servicesById[service.id] = service
                // A domain listed by several services maps to the last one in file order.
                service.contentDomainURLs?.forEach { domain ->
                    servicesByDomain[domain] = service
                }
            }
        }

        // Both maps are built fully before being assigned, so readers never see a half-built map.
        this.sServicesById = servicesById
        this.sServicesByDomain = servicesByDomain
    }
}
