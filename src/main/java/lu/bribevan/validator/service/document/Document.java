/*
 * Represents a medical document parsed from JSON, together with its physical documents, general
 * practitioner and sharing history, and derives display strings and identifiers from them. The
 * sharing getters read the last SharingInformation and its last SharingStatus, or scan for the CNS
 * entity. getContentId reads the first physical document. When data is absent they fall back to an
 * empty string, a placeholder or UNKNOWN. DocumentService uses getExternalId, getContentId and
 * getThirdPartyID to build request URLs and the local content directory name.
 */
package lu.bribevan.validator.service.document;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Date;

import lu.bribevan.validator.R;
import lu.bribevan.validator.app.CNSValidatorApp;
import lu.bribevan.validator.lang.util.CollectionsUtil;
import lu.bribevan.validator.lang.util.JSONUtil;
import lu.bribevan.validator.lang.util.ObjectUser;
import lu.bribevan.validator.lang.util.PrimitiveObjectConverter;
import lu.bribevan.validator.lang.util.TextUtil;
import lu.bribevan.validator.service.DateConverter;

import org.json.JSONObject;

/**
 * Holds metadata of a document available as JSON and as a PDF through the CNS webservice.
 * Field are assigned to the {@link Document} instance from the json received object.
 */
public final class Document {
    /**
     * Leaves every field null.
     */
    public Document() {
    }

    public Document(JSONObject json) {
        // Besides the primitive and date converters, it passes the SharingStatus event converter,
        // which toJsonObject also uses.
        JSONUtil.mapJSONObject(json, this, new PrimitiveObjectConverter(), new DateConverter(), new SharingStatus.SharingStatusEventConverter());
    }

    //        {
    //            "externalId": "CDPDF_40997",
    //            "documentType": "MH",
    //            "documentDate": "2017-07-24+0000",
    //            "submissionDate": "1532613600000+0000",
    //            "physicalDocuments": [
    //                {
    //                    "externalId": "FDPDF_40997",
    //                    "documentType": "DF",
    //                    "documentDate": "2017-07-24+0000",
    //                    "submissionDate": "2018-07-26+0000",
    //                    "lastTransmissionDate": "2018-07-26+0000",
    //                    "documentName": "57.00_20171682680.PDFPM PDF",
    //                    "importTime": 1532613600000,
    //                    "totalAmountBilled": 0,
    //                    "totalAmountReimbursed": 0,
    //                    "ticketDocumentType": "ICFY",
    //                    "currentMacroState": "VALIDATION",
    //                    "docProCompliant": true,
    //                    "unprocessed": false,
    //                    "sharingInformations": [
    //                        {
    //                            "thirdPartyEntity": {
    //                                 "externalId": "7008000",
    //                                 "entityType": "CNS"
    //                            },
    //                            "sharingStatus": [
    //                              {
    //                                  "sharingEvent": "TRANSMITTED",
    //                                  "sharingEventDate": "2018-07-26+0000",
    //                                  "messageCode": "112"
    //                              }
    //                            ]
    //
    //                       }
    //
    //                    ],
    //                    "externalParentId": "CDPDF_40997"
    //                }
    //            ],
    //          "amount": 57,
    //          "paid": true,
    //          "generalPractitioner": {
    //             "userType": "GENERAL_PRACTITIONER",
    //             "title": "Docteur",
    //             "iban": "",
    //             "ammdMember": false
    //          },
    //          "sharingInformations": [
    //          {
    //              "thirdPartyEntity": {
    //                  "externalId": "7008000",
    //                  "entityType": "CNS"
    //              },
    //              "sharingStatus": [
    //              {
    //                  "sharingEvent": "TRANSMITTED",
    //                      "sharingEventDate": "2018-07-26+0000",
    //                      "messageCode": "112"
    //              },
    //              {
    //                  "sharingEvent": "CLICKED",
    //                      "sharingEventDate": "1532621950804+0000",
    //                      "messageCode": "root"
    //              }
    //              ]
    //          }
    //          ]
    //
    //        },

    String externalId;
    /**
     * DocumentList compares this value with the MH constant before an instance is built.
     */
    String documentType;
    /**
     * DocumentList sorts on this value and needs it non-null. getDisplayDate falls back to a
     * placeholder when it is null.
     */
    Date documentDate;
    Date submissionDate;
    /**
     * Nested entries of this same class, and getContentId reads the first one.
     */
    Document[] physicalDocuments;
    Practitioner generalPractitioner;
    /**
     * Boxed, so it can be null and isPaid can return null.
     */
    Boolean paid;
    BigDecimal amount;
    /**
     * The derived getters use only the last element, except getThirdPartyEntity, which scans them
     * all.
     */
    SharingInformation[] sharingInformations;

    public String getExternalId() {
        return externalId;
    }

    public String getDocumentType() {
        return documentType;
    }

    public Date getDocumentDate() {
        return documentDate;
    }

    public Date getSubmissionDate() {
        return submissionDate;
    }

    public Document[] getPhysicalDocuments() {
        return physicalDocuments;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public Boolean isPaid() {
        return paid;
    }

    public Practitioner getGeneralPractitioner() {
        return generalPractitioner;
    }

    public SharingInformation[] getSharingInformations() {
        return sharingInformations;
    }

    public String getDisplayTitle() {
        // Empty when there is no general practitioner. Otherwise it is the title, first name and
        // last name joined with a space by TextUtil.joinNonEmpty.
        StringBuilder displayTitle = new StringBuilder();

        ObjectUser.useNonNull(this.getGeneralPractitioner(), gp -> {
            displayTitle.append(TextUtil.joinNonEmpty(" ", gp.getTitle(), gp.getFirstName(), gp.getLastName()));
        });

        return displayTitle.toString();

    }

    public String getDisplayDate() {
        StringBuilder displayDate = new StringBuilder();

        if (!ObjectUser.useNonNull(this.getDocumentDate(), docDate -> {
            displayDate.append(DateFormat.getDateInstance(DateFormat.MEDIUM).format(docDate));
        })) {
            // Reached when useNonNull returns false for a missing document date, and it gives the
            // localized invalid_date_information text.
            displayDate.append(CNSValidatorApp.getContext().getResources().getString(R.string.invalid_date_information));
        }

        return displayDate.toString();
    }

    public SharingStatus.SharingStatusEvent getSharingStatusEvent() {

        // A one-element array, because the lambdas below can only capture effectively final locals
        // yet must set the result.
        final SharingStatus.SharingStatusEvent[] sharingStatus = new SharingStatus.SharingStatusEvent[1];
        sharingStatus[0] = SharingStatus.SharingStatusEvent.UNKNOWN;

        // Takes the last SharingInformation and then its last SharingStatus. For the sample's two
        // events, TRANSMITTED then CLICKED, this returns the event of the CLICKED entry. A null at
        // either step leaves UNKNOWN.
        ObjectUser.useNonNull(CollectionsUtil.last(this.getSharingInformations()), si ->
                ObjectUser.useNonNull(CollectionsUtil.last(si.getSharingStatuses()), ss ->
                        sharingStatus[0] = ss.getSharingEvent())
        );

        return sharingStatus[0];
    }

    public String getDisplayTransmissionDate() {

        final Date[] transmissionDate = new Date[1];

        // Only a transmitted current event gives a date, and that date comes from the same last
        // status that getSharingStatusEvent inspects.
        if (this.getSharingStatusEvent().isTransmitted()) {
            ObjectUser.useNonNull(CollectionsUtil.last(this.getSharingInformations()), si -> {
                ObjectUser.useNonNull(CollectionsUtil.last(si.getSharingStatuses()), ss -> {
                    transmissionDate[0] = ss.getDate();
                });
            });
        }

        if (transmissionDate[0] != null) {
            return DateFormat.getDateInstance(DateFormat.MEDIUM).format(transmissionDate[0]);
        } else {
            // Dash placeholder when the current event is not transmitted or carries no date.
            return "-";
        }
    }

    public String getContentId() {
        StringBuilder contentId = new StringBuilder();

        // Empty string when there are no physical documents. In the sample this gives FDPDF_40997,
        // so DocumentService names the content directory CDPDF_40997_FDPDF_40997.
        ObjectUser.useObjectWhen(this.getPhysicalDocuments(),
                writable -> !CollectionsUtil.isEmpty(writable),
                writable -> contentId.append(CollectionsUtil.first(writable).getExternalId()));

        return contentId.toString();
    }

    public ThirdPartyEntity getThirdPartyEntity() {

        // Returns the first sharing information whose entity type is exactly "CNS", or null when
        // there are none or none matches.
        if (this.getSharingInformations() == null) {
            return null;
        }
        for (SharingInformation sharingInformation : this.getSharingInformations()) {
            // Each entry must have a non-null thirdPartyEntity and entityType. The match is
            // case-sensitive, so only the exact CNS value counts.
            if (sharingInformation.getThirdPartyEntity().getEntityType().equals("CNS")) {
                return sharingInformation.getThirdPartyEntity();
            }
        }

        return null;
    }

    public String getThirdPartyName() {

        // Empty string when no CNS entity is found.
        StringBuilder thirdPartyName = new StringBuilder();

        ObjectUser.useNonNull(this.getThirdPartyEntity(), thirdPartyEntity -> {
            thirdPartyName.append(thirdPartyEntity.getDisplayName());
        });

        return thirdPartyName.toString();
    }

    public String getThirdPartyID() {

        // Empty when no CNS entity exists. In the sample this gives 7008000, which submitDocument
        // places in its request URL.
        StringBuilder thirdPartyID = new StringBuilder();

        ObjectUser.useNonNull(this.getThirdPartyEntity(), thirdPartyEntity -> {
            thirdPartyID.append(thirdPartyEntity.getExternalId());
        });

        return thirdPartyID.toString();
    }

    public JSONObject toJsonObject() {
        // Writes with the same three converters that the JSON constructor uses.
        return JSONUtil.mapObject(this, new PrimitiveObjectConverter(), new DateConverter(), new SharingStatus.SharingStatusEventConverter());
    }
}
