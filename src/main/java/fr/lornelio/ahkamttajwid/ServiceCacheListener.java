/*
 * Keeps the service given at construction and passes every status change straight to its
 * broadcastStatusChange, with no filtering or storage.
 */
package fr.lornelio.ahkamttajwid;

/**
 * Broadcasts the cache's status changes through the service (STATUS_CHANGE).
 */
final class ServiceCacheListener implements AudioCacheListener {
    final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String fromUri, CacheStatus status) {
        service.broadcastStatusChange(fromUri, status);
    }
}
