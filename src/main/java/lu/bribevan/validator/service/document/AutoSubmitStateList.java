/*
 * Parses a JSON array of sharing authorizations into AutoSubmitState objects and keeps only those
 * whose availableDocumentTypes has an MH key. DocumentService.getAutoSubmitState returns an
 * element only when exactly one remains.
 */
package lu.bribevan.validator.service.document;

import java.util.ArrayList;

import lu.bribevan.validator.lang.util.ObjectUser;

import org.json.JSONArray;

/**
 * Auto submit states that carry information about MH documents.
 */
public final class AutoSubmitStateList extends ArrayList<AutoSubmitState> {

    AutoSubmitStateList() {
    }

    AutoSubmitStateList(JSONArray jsonArray) {
        super(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); ++i) {

            // Entries that are not JSON objects come back null from optJSONObject and are skipped.
            ObjectUser.useObjectWhen(jsonArray.optJSONObject(i),
                    j -> j != null,
                    j -> {
                        AutoSubmitState state = new AutoSubmitState(j);
                        if (state.containsStateInfo(DocumentUtil.DOCUMENT_TYPE_MH)) {
                            this.add(state);
                        }
                    }
            );

        }
    }

}
