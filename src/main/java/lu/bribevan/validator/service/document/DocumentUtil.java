/*
 * Shared JSON keys and the MH type value used when filtering documents and auto submit states.
 */
package lu.bribevan.validator.service.document;

final class DocumentUtil {
    private DocumentUtil() {
    }

    static final String FIELD_DOCUMENT_TYPE = "documentType";
    static final String DOCUMENT_TYPE_MH = "MH";
    static final String FIELD_PAID = "paid";
    static final String FIELD_AVAILABLE_DOCUMENT_TYPES = "availableDocumentTypes";
}
