/*
 * Builds the list of paid MH documents from a JSON array, skipping non-object entries. optBoolean
 * treats a missing paid key as false.
 */
package lu.bribevan.validator.service.document;

import java.util.ArrayList;
import java.util.Collections;

import lu.bribevan.validator.lang.util.ObjectUser;

import org.json.JSONArray;

/**
 * Paid MH documents, newest first.
 */
public final class DocumentList extends ArrayList<Document> {

    DocumentList() {
    }

    DocumentList(JSONArray jsonArray) {
        super(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); ++i) {

            ObjectUser.useObjectWhen(jsonArray.optJSONObject(i),
                    j -> j != null &&
                            DocumentUtil.DOCUMENT_TYPE_MH.equals(j.optString(DocumentUtil.FIELD_DOCUMENT_TYPE)) &&
                            Boolean.TRUE.equals(j.optBoolean(DocumentUtil.FIELD_PAID)),
                    j -> this.add(new Document(j))
            );

        }

        // Integer.compare(0, x) reverses the date order. For 2017 against 2018, compareTo is
        // negative, so the comparator returns 1 and the 2017 document goes after. Every kept
        // document needs a document date.
        Collections.sort(this, (d1, d2) -> Integer.compare(0, d1.getDocumentDate().compareTo(d2.getDocumentDate())));
    }
}
