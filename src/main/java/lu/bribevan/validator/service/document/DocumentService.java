package lu.bribevan.validator.service.document;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Locale;

import lu.bribevan.validator.R;
import lu.bribevan.validator.app.CNSValidatorApp;
import lu.bribevan.validator.lang.util.IOUtil;
import lu.bribevan.validator.lang.util.RoutineExecutor;
import lu.bribevan.validator.service.CNSServiceException;
import lu.bribevan.validator.service.ServiceBase;
import lu.bribevan.validator.service.ServiceUtils;
import lu.bribevan.validator.service.account.AccountService;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Document service offers the necessary actions to access the medical documents stored in the user account.
 * The communication with the CNS to obtain specific content information uses the SSN and identifies the documents with the
 * use of the CNS citizen API.
 */
public final class DocumentService extends ServiceBase {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static DocumentService instance;

    private DocumentService() {
    }

    public static DocumentService getInstance() {
        if (instance == null) {
            instance = new DocumentService();
        }
        return instance;
    }

    /**
     * Path: citizens / ssn / documents, with segment names taken from string resources.
     */
    private Request getDocumentsRequest(String ssn) throws IOException {
        return ServiceUtils.buildGetRequest()
                .url(ServiceUtils.makeUrl(getString(R.string.url_path_citizens), ssn, getString(R.string.url_path_documents)))
                .build();
    }

    /**
     * Asks for PDF content. Path: citizens / ssn / documents / documentId / content / contentId.
     */
    private Request getDocumentRequest(String ssn, String documentId, String contentId) throws IOException {
        return ServiceUtils.buildGetRequest()
                .header("Accept", "application/pdf")
                .url(ServiceUtils.makeUrl(
                        getString(R.string.url_path_citizens),
                        ssn,
                        getString(R.string.url_path_documents),
                        documentId,
                        getString(R.string.url_path_content),
                        contentId))
                .build();
    }

    /**
     * Obtains the list of document received from the CNS user document API.
     *
     * @return the list of paid MH documents
     * @throws IOException when the account was not available or any error occurs during the execution
     */
    public DocumentList requestDocuments() throws IOException {
        // @formatter:off
        return RoutineExecutor

                .execute(getDocumentsRequest(AccountService.getInstance().requireAccount().getSsn()), this::executeHttpRequest)

                .nextWhen(r -> r.code() != 200,
                        r -> {
                            // Only 401 gets one token refresh and one retry. Any other non-200
                            // code throws at once.
                            if (r.code() != 401) {
                                throw new CNSServiceException(r);
                            }
                            AccountService.getInstance().refreshToken();
                            // The request is built again after refreshToken, including a fresh
                            // requireAccount lookup.
                            return executeHttpRequest(getDocumentsRequest(AccountService.getInstance().requireAccount().getSsn()));
                        })

                .nextWhen(r -> r.code() != 200,
                        r -> {
                            // The single retry also failed, so there is no further refresh.
                            throw new CNSServiceException(r);
                        })

                .next(r -> new DocumentList(bodyArray(r)))

                .get();
        // @formatter:on
    }

    /**
     * A directory under the app files dir named externalId_contentId, for example
     * CDPDF_40997_FDPDF_40997 for the sample. Locale.US keeps the name independent of the device
     * locale.
     */
    private DocumentContentDescriptor generatePdfContent(Document document, Response response) throws IOException {
        final File docDirectory = new File(CNSValidatorApp.getContext().getFilesDir(), String.format(Locale.US, "%s_%s", document.getExternalId(), document.getContentId()));
        return this.generatePdfContent(docDirectory, response);
    }

    /**
     * Execute request to CNS to retrieve a document content identified by its external identifier and content unique identifier.
     *
     * @param document The document that the content is requested as a PDF
     * @return the descriptor of the generated content files
     * @throws IOException if error occurs
     */
    public DocumentContentDescriptor requestDocumentContent(Document document) throws IOException {
        // @formatter:off
        return RoutineExecutor

                .execute(getDocumentRequest(AccountService.getInstance().requireAccount().getSsn(), document.getExternalId(), document.getContentId()), this::executeHttpRequest)

                .nextWhen(r -> r.code() != 200,
                        r -> {
                            // A 401 gets one token refresh and a retry with a rebuilt request.
                            // Other non-200 codes throw.
                            if (r.code() != 401) {
                                throw new CNSServiceException(r);
                            }
                            AccountService.getInstance().refreshToken();
                            return executeHttpRequest(getDocumentRequest(AccountService.getInstance().requireAccount().getSsn(), document.getExternalId(), document.getContentId()));
                        })

                .nextWhen(r -> r.code() != 200,
                        r -> {
                            // The single retry also failed, so there is no further refresh.
                            throw new CNSServiceException(r);
                        })

                .next(r -> this.generatePdfContent(document, r))

                .get();
        // @formatter:on
    }

    /**
     * Deletes the directory containing the given file.
     *
     * @param documentImageFile a file inside the directory generated for a document.
     * @return true if the directory was deleted, false if the file has no parent directory
     */
    public boolean cleanDocumentData(final Uri documentImageFile) throws IOException {
        // File(URI) accepts only an absolute file URI. The resulting IllegalArgumentException,
        // like any other failure here, is rethrown as IOException.
        try {
            File directoryPath = new File(URI.create(documentImageFile.toString()))
                    .getParentFile();

            if (directoryPath != null) {
                // Removes the whole parent directory, so the PDF and every page image stored with
                // this file go too.
                IOUtil.deleteDirectory(directoryPath);
                return true;
            }

        } catch (Exception e) {
            throw new IOException(e);
        }
        return false;
    }

    /**
     * POST with path citizens / ssn / documents / documentId / thirdPartyEntities / thirdPartyId.
     */
    private Request getSubmitRequest(String ssn, String documentId, String thirdPartyId) throws IOException {
        return ServiceUtils.buildPostRequest()
                .url(ServiceUtils.makeUrl(getString(R.string.url_path_citizens), ssn, getString(R.string.url_path_documents), documentId, getString(R.string.url_path_third_party_entities), thirdPartyId))
                .build();

    }

    /**
     * Execute request to CNS to submit a document identified by its external identifier.
     *
     * @param document The document that should be submitted.
     * @return true or false based on success result
     * @throws IOException if error occurs
     */
    public boolean submitDocument(Document document) throws IOException {
        // @formatter:off
        return RoutineExecutor

                .execute(getSubmitRequest(AccountService.getInstance().requireAccount().getSsn(), document.getExternalId(), document.getThirdPartyID()), this::executeHttpRequest)

                .nextWhen(r -> r.code() != 200,
                        r -> {
                            // A 401 gets one token refresh and a retry with a rebuilt request.
                            // Other non-200 codes throw.
                            if (r.code() != 401) {
                                throw new CNSServiceException(r);
                            }
                            AccountService.getInstance().refreshToken();
                            return executeHttpRequest(getSubmitRequest(AccountService.getInstance().requireAccount().getSsn(), document.getExternalId(), document.getThirdPartyID()));
                        })

                .nextWhen(r -> r.code() != 200,
                        r -> {
                            // The single retry also failed, so there is no further refresh.
                            throw new CNSServiceException(r);
                        })

                .next(r -> {
                    // Reached only when no exception was thrown earlier in the chain.
                    return true;
                })

                .get();
        // @formatter:on
    }

    /**
     * Path: citizens / ssn / thirdPartyEntities / sharingAuthorizations, with names taken from
     * string resources.
     */
    private Request getAutoSubmitStateRequest(String ssn) throws IOException {
        return ServiceUtils
                .buildGetRequest()
                .url(ServiceUtils.makeUrl(getString(R.string.url_path_citizens),
                        ssn,
                        getString(R.string.url_path_third_party_entities),
                        getString(R.string.url_path_sharing_authorizations)))
                .build();
    }

    /**
     * Get the declaration state of document sharing with the CNS for the configured SSN account.
     * @return the auto submit state holding MH information, or null unless exactly one such state is received.
     * @throws IOException if error occurs
     */
    public AutoSubmitState getAutoSubmitState() throws IOException {
        // @formatter:off
        return RoutineExecutor

                .execute(getAutoSubmitStateRequest(AccountService.getInstance().requireAccount().getSsn()), this::executeHttpRequest)

                .nextWhen(r -> r.code() != 200,
                        r -> {
                            // A 401 gets one token refresh and a retry with a rebuilt request.
                            // Other non-200 codes throw.
                            if (r.code() != 401) {
                                throw new CNSServiceException(r);
                            }
                            AccountService.getInstance().refreshToken();
                            return executeHttpRequest(getAutoSubmitStateRequest(AccountService.getInstance().requireAccount().getSsn()));
                        })

                .nextWhen(r -> r.code() != 200,
                        r -> {
                            // The single retry also failed, so there is no further refresh.
                            throw new CNSServiceException(r);
                        })

                .next(r -> {
                    // The list keeps only states that carry MH information. Zero, or more than
                    // one, such state gives null.
                    AutoSubmitStateList autoSubmitStateList = new AutoSubmitStateList(bodyArray(r));
                    return autoSubmitStateList.size() == 1 ? autoSubmitStateList.get(0) : null;
                })

                .get();
        // @formatter:on

    }

    /**
     * The state is serialized into the PUT body. It must carry a thirdPartyEntity, because its
     * externalId is a path segment.
     */
    private Request putAutoSubmitStateRequest(String ssn, AutoSubmitState state) throws IOException {
        return ServiceUtils
                .buildPutRequest(state.toJSONObject())
                .url(ServiceUtils.makeUrl(getString(R.string.url_path_citizens),
                        ssn,
                        getString(R.string.url_path_third_party_entities),
                        state.getThirdPartyEntity().getExternalId(),
                        getString(R.string.url_path_sharing_authorizations)))
                .build();
    }

    /**
     * Updates the auto submit state on the CNS site.
     *
     * @param autoSubmitState the state ot be updated
     * @return true if success
     * @throws IOException if update fails be cause of no internet conntection available or for somme incorrectness in the request
     * submitted.
     */
    public boolean putAutoSubmitState(AutoSubmitState autoSubmitState) throws IOException {
        // @formatter:off
        return RoutineExecutor

                .execute(putAutoSubmitStateRequest(AccountService.getInstance().requireAccount().getSsn(), autoSubmitState), this::executeHttpRequest)

                .nextWhen(r -> r.code() != 200,
                        r -> {
                            // A 401 gets one token refresh and a retry with a rebuilt request.
                            // Other non-200 codes throw.
                            if (r.code() != 401) {
                                throw new CNSServiceException(r);
                            }
                            AccountService.getInstance().refreshToken();
                            // The request is rebuilt, so the body is serialized again from the
                            // current state.
                            return executeHttpRequest(putAutoSubmitStateRequest(AccountService.getInstance().requireAccount().getSsn(), autoSubmitState));
                        })

                .nextWhen(r -> r.code() != 200,
                        r -> {
                            // The single retry also failed, so there is no further refresh.
                            throw new CNSServiceException(r);
                        })

                .next(r -> true)

                .get();
        // @formatter:on
    }
}
