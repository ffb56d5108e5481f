package lu.bribevan.validator.service.account;

import java.util.Locale;

import lu.bribevan.validator.app.CNSValidatorApp;
import lu.bribevan.validator.content.res.ResourcesUtils;
import lu.bribevan.validator.log.CNSLog;

import org.json.JSONObject;

/**
 * Class containing information about the activation status of a CNS account.
 *
 */
public final class ActivationStatus {
    /**
     * The type of rejection reason. This enumeration specifies the different types of rejection reason when the activation
     * status is {@link Status#REJECTED}.
     */
    public static enum RejectionReason {
        /**
         * If files containing the images of the documents are of poor quality.
         */
        POOR_QUALITY_PICTURES,

        /**
         * If not all of the necessary pictures are present or the document contains pictures which are not relevant
         * (holiday photos, etc.).
         */
        NON_RELEVANT_DOCUMENT,

        /**
         * If not all required documents are present.
         */
        NON_COMPLIANT_DOCUMENT,

        EXPIRED_DOCUMENT,

        /**
         * The document does not correspond with the given person.
         */
        MISMATCH_PERSON,

        /**
         * Rejection reason not in the previous list.
         */
        OTHER,
    }

    /**
     * The activation status of the account. This enumeration holds the different status of the account related to the
     * activation process when manual mode is used.
     */
    public static enum Status {

        /**
         * File to be send.
         */
        TO_BE_SEND,
        /**
         * Waiting for the validation of the account.
         */
        PENDING_VALIDATION,
        /**
         * When confirmation of validation is received, then your account is activated.
         */
        VALIDATED,
        /**
         * The account request has been rejected by the CNS.
         * In case your account has been rejected, then a rejection reason is given and this message must be displayed
         * to the user.
         */
        REJECTED,

        /**
         * The account status is unknown
         */
        UNKNOWN
    }

    //
    //    {
    //        "status": "TO_BE_SEND",
    //        "rejectionReason": null,
    //        "rejectionReasonOther": null
    //    }
    //

    Status status;
    /**
     * Only meaningful when status is REJECTED, but the constructor always sets it.
     */
    RejectionReason rejectionReason;
    String rejectionReasonOther;

    /**
     * Never throws on bad input. optString does not throw on a missing key, and valueOf throws for
     * any name outside the enum, which the catch turns into UNKNOWN.
     */
    public ActivationStatus(JSONObject json) {
        try {
            this.status = Status.valueOf(json.optString("status"));
        } catch (Exception e) {
            CNSLog.w(e);
            this.status = Status.UNKNOWN;
        }
        // For a null rejectionReason, as in the sample above, valueOf fails as well.
        // rejectionReason is then OTHER even when the status is not REJECTED.
        try {
            this.rejectionReason = RejectionReason.valueOf(json.optString("rejectionReason"));
        } catch (Exception e) {
            CNSLog.w(e);
            this.rejectionReason = RejectionReason.OTHER;
        }
        // Kept whatever the status, and returned unchanged by getLocalizedRejectionReason when the
        // reason is OTHER.
        this.rejectionReasonOther = json.optString("rejectionReasonOther");
    }

    public RejectionReason getRejectionReason() {
        return rejectionReason;
    }

    /**
     * OTHER returns the server text in rejectionReasonOther. Any other reason looks up a string
     * resource named after the lowercased enum name, so MISMATCH_PERSON needs a resource named
     * mismatch_person.
     */
    public String getLocalizedRejectionReason() {
        if (this.getRejectionReason() == RejectionReason.OTHER) {
            return rejectionReasonOther;
        }
        return ResourcesUtils.getString(CNSValidatorApp.getContext(), this.getRejectionReason().name().toLowerCase(Locale.ROOT));
    }

    public Status getStatus() {
        return status;
    }

    public String getRejectionReasonOther() {
        return rejectionReasonOther;
    }

}
