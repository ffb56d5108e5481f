/*
 * Holds one version of customer terms as received in JSON. The constructor fills the fields
 * through JSONUtil with primitive and date converters, and toJsonObject writes them back with the
 * same two converters. Getters return the raw values. Two display getters format the dates for the
 * UI.
 */
package lu.bribevan.validator.service.account;

import java.text.DateFormat;
import java.util.Date;

import lu.bribevan.validator.lang.util.JSONUtil;
import lu.bribevan.validator.lang.util.PrimitiveObjectConverter;
import lu.bribevan.validator.service.DateConverter;

import org.json.JSONObject;

public final class CustomerTerms {
    //        {
    //            "customerTermTitle": "Conditions Generales 1",
    //            "customerTermId": 1,
    //            "customerTermVersionId": 4,
    //            "language": "fr",
    //            "dateFrom": "2017-01-01",
    //            "version": "1.10",
    //            "accepted": false,
    //            "acceptanceDate": null,
    //            "userType": "CITIZEN",
    //            "htmlContent": ""
    //        }
    String customerTermTitle;
    Integer customerTermId;
    String language;
    Integer customerTermVersionId;
    String version;
    Date dateFrom;
    /**
     * Primitive, so it reads false whenever the mapping leaves it unset.
     */
    boolean accepted;
    Date acceptanceDate;

    public String getHtmlContent() {
        return htmlContent;
    }

    String htmlContent;

    public CustomerTerms(JSONObject json) {
        JSONUtil.mapJSONObject(json, this, new PrimitiveObjectConverter(), new DateConverter());
    }

    public Integer getCustomerTermId() {
        return customerTermId;
    }

    public String getLanguage() {
        return language;
    }

    public String getCustomerTermTitle() {
        return customerTermTitle;
    }

    public Integer getCustomerTermVersionId() {
        return customerTermVersionId;
    }

    public String getVersion() {
        return version;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public String getDisplayDateFrom() {
        // Formats with the default locale's MEDIUM date style, and dateFrom must be non-null.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(dateFrom);
    }

    public String getDisplayAcceptanceDate() {
        // Uses the same formatting as getDisplayDateFrom. acceptanceDate must be non-null, and in
        // the sample it is null while accepted is false.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(acceptanceDate);
    }

    public boolean isAccepted() {
        return accepted;
    }

    public Date getAcceptanceDate() {
        return acceptanceDate;
    }

    public JSONObject toJsonObject() {
        // Uses the same converters as the constructor, so both directions handle dates alike.
        return JSONUtil.mapObject(this, new PrimitiveObjectConverter(), new DateConverter());
    }

}
