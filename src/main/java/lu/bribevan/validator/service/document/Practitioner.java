/*
 * Holds a practitioner's details as nested under a document's generalPractitioner JSON. It has no
 * constructor or setters, so its package-private fields are filled from outside, such as by the
 * JSONUtil mapping of Document. Document.getDisplayTitle reads the title, first name and last
 * name.
 */
package lu.bribevan.validator.service.document;

public final class Practitioner {
    //            "userType": "GENERAL_PRACTITIONER",
    //            "title": "Docteur",
    //            "iban": "",
    //            "ammdMember": false

    String userType;
    String lastName;
    String firstName;
    /**
     * Sample value Docteur, and the first part of Document's display title.
     */
    String title;
    String gpCode;
    String ehealthId;
    String iban;
    String emailAddress;
    BillingAddress billingAddress;
    String group;
    String activityStatus;
    String accountStatus;
    /**
     * Boxed, so getAmmdMember can return null when unset.
     */
    Boolean ammdMember;


    public String getLastName() {
        return lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getUserType() {
        return userType;
    }

    public String getAccountStatus() {
        return this.accountStatus;
    }

    public String getGpCode() {
        return gpCode;
    }

    public String getIban() {
        return iban;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getTitle() {
        return title;
    }

    public BillingAddress getBillingAddress() {
        return billingAddress;
    }

    public String getGroup() {
        return group;
    }

    public String getActivityStatus() {
        return activityStatus;
    }

    public Boolean getAmmdMember() {
        return ammdMember;
    }

    public String getEhealthId() {
        return ehealthId;
    }
}
