/*
 * Models the sharing authorization for one third party: the entity plus a map from document types
 * to auto submit flags. The generic JSONUtil mapping handles thirdPartyEntity, while the JSON
 * constructor and toJSONObject read and write availableDocumentTypes by hand. Only the MH flag has
 * a dedicated getter and setter.
 */
package lu.bribevan.validator.service.document;

import java.util.Map;

import lu.bribevan.validator.lang.util.JSONUtil;
import lu.bribevan.validator.lang.util.ObjectUser;
import lu.bribevan.validator.lang.util.PrimitiveObjectConverter;
import lu.bribevan.validator.log.CNSLog;
import lu.bribevan.validator.service.DateConverter;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoSubmitState {

    /**
     * Skipped by the generic mapping and handled separately under the availableDocumentTypes key.
     */
    @JSONUtil.JSONIgnore
    Map<String, Object> availableDocumentTypes;

    ThirdPartyEntity thirdPartyEntity;

    /**
     * Leaves availableDocumentTypes null. getTypeState and setMHState need it set.
     */
    public AutoSubmitState() {
    }

    public AutoSubmitState(JSONObject json) {
        JSONUtil.mapJSONObject(json, this, new PrimitiveObjectConverter(), new DateConverter(), new SharingStatus.SharingStatusEventConverter());
        // optJSONObject yields null when the key is missing or is not an object, and the map then
        // stays null.
        ObjectUser.useNonNull(json.optJSONObject(DocumentUtil.FIELD_AVAILABLE_DOCUMENT_TYPES), v -> AutoSubmitState.this.availableDocumentTypes = JSONUtil.deflate(v));
    }

    public ThirdPartyEntity getThirdPartyEntity() {
        return thirdPartyEntity;
    }

    public boolean getTypeState(String type) {
        // False for a missing key or a non-Boolean value, since only Boolean.TRUE matches.
        return Boolean.TRUE.equals(availableDocumentTypes.get(type));
    }

    public boolean containsStateInfo(String type) {
        return availableDocumentTypes != null && availableDocumentTypes.containsKey(type);
    }

    public boolean getMHState() {
        return getTypeState(DocumentUtil.DOCUMENT_TYPE_MH);
    }

    public void setMHState(boolean autoSubmitMH) {
        availableDocumentTypes.put(DocumentUtil.DOCUMENT_TYPE_MH, autoSubmitMH);
    }

    public JSONObject toJSONObject() {
        try {
            // putOpt adds nothing when the inflated value is null. A JSONException is logged and
            // replaced by an empty object.
            return JSONUtil.mapObject(this, new PrimitiveObjectConverter(), new DateConverter(), new SharingStatus.SharingStatusEventConverter())
                    .putOpt(DocumentUtil.FIELD_AVAILABLE_DOCUMENT_TYPES, JSONUtil.inflate(availableDocumentTypes));
        } catch (JSONException e) {
            CNSLog.w(e);
            return new JSONObject();
        }
    }
}
