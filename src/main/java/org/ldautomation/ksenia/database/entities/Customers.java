package org.ldautomation.ksenia.database.entities;

/**
 * A customer of the panels, with the members the window uses.
 */
public class Customers {

    private Integer idcustomers;
    private String customercode;

    /**
     * The id is fixed here; the customer code is set later.
     */
    public Customers(Integer idcustomers) {
        this.idcustomers = idcustomers;
    }

    public void setCustomercode(String customercode) {
        this.customercode = customercode;
    }
}
