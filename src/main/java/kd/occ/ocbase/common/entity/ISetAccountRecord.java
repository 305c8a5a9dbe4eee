package kd.occ.ocbase.common.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A caller's hook to adjust an account record built from a bill before it is booked.
 */
public interface ISetAccountRecord {

    void setAccountRecord(AccountRecord accountRecord, DynamicObject billDynObj);
}
