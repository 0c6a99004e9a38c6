/*
 * Keeps the service given at construction and returns it as a plain Service, so a client that
 * needs more than that must cast it.
 */
package fr.lornelio.ahkamttajwid;

import android.app.Service;
import android.os.Binder;

/**
 * Binder handing a local client the service it is bound to.
 */
public class ServiceBinder extends Binder {
    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
