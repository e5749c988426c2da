package org.ldautomation.ksenia.database.entities;

/**
 * A panel device, belonging to one customer.
 */
public class Devices {

    private Customers customersIDcustomers;

    /**
     * This links the device to its customer; the field stays null until it is set.
     */
    public void setCustomersIDcustomers(Customers customersIDcustomers) {
        this.customersIDcustomers = customersIDcustomers;
    }
}
