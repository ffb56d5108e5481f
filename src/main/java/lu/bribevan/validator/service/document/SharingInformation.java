/*
 * Pairs one third party entity with its sharing status history for a document. Document scans
 * these entries for the CNS entity and reads the last element of getSharingStatuses as the current
 * event and date.
 */
package lu.bribevan.validator.service.document;

public final class SharingInformation {

    //            "thirdPartyEntity": {
    //                "externalId": "7008000",
    //                "entityType": "CNS"
    //            },
    //            "sharingStatus": [
    //            {
    //                "sharingEvent": "TRANSMITTED",
    //                    "sharingEventDate": "2018-07-26+0000",
    //                    "messageCode": "112"
    //            }
    //            ]

    ThirdPartyEntity thirdPartyEntity;
    SharingStatus[] sharingStatus;

    public ThirdPartyEntity getThirdPartyEntity() {
        return thirdPartyEntity;
    }

    public SharingStatus[] getSharingStatuses() {
        return this.sharingStatus;
    }

}
