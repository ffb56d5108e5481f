package lu.bribevan.validator.service.document;

/**
 * A practitioner's billing address, created by JSONUtil's mapping of Practitioner.
 */
public final class BillingAddress {

    public BillingAddress() {
    }
}
