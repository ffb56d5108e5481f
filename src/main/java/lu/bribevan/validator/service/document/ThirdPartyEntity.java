package lu.bribevan.validator.service.document;

/**
 * Represents a third-party system entity, e.g. a pharmacy or a hospital.
 */
public final class ThirdPartyEntity {

	/**
	 * External identifier of the entity.
	 */
	String externalId;

	/**
	 * @return - the external identifier of the entity
	 */
	public String getExternalId() {
		// The fields are package-private and have no setters, so outside this package the entity
		// is read-only.
		return externalId;
	}

	/**
	 * Display name of the entity.
	 */
	String displayName;

	/**
	 * @return - the display name of the entity
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * specifies the entity type
	 */
	String entityType;

	/**
	 * @return - the entity type, e.g. hospital, pharmacy, etc
	 */
	public String getEntityType() {
		return entityType;
	}
}
