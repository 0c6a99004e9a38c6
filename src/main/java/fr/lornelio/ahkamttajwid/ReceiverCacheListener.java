/*
 * Holds the receiver rather than the service and reaches the service through it on each change, so
 * every change is forwarded as soon as it is reported.
 */
package fr.lornelio.ahkamttajwid;

/**
 * Broadcasts the status changes of a map that came from the loader, through the receiver's
 * service (STATUS_CHANGE).
 */
final class ReceiverCacheListener implements AudioCacheListener {
    final AudioCacheService.AudioCacheLoaderReceiver receiver;

    ReceiverCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(String fromUri, CacheStatus status) {
        receiver.service.broadcastStatusChange(fromUri, status);
    }
}
