/*
 * Settings for the Google Analytics tracker: an account id on top of the base page pattern, with
 * the type reported as GOOGLE.
 */
package com.ralvavan.dp.reader.model.stats;

/**
 * Settings of the Google Analytics tracker.
 */
public class GoogleStatSettings extends StatSettings {

    private static final long serialVersionUID = 1L;

    private String _accountId;

    public GoogleStatSettings(String accountId, String pagePattern) {
        super(pagePattern);
        _accountId = accountId;
    }

    @Override
    public StatsType getType() {
        return StatsType.GOOGLE;
    }

    public String getAccountID() {
        return _accountId;
    }

    public void setAccountID(String accountId) {
        _accountId = accountId;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when the base fields, type included, match and the account ids are equal, two
        // null ids counting as equal.
        return super.equals(o) && o instanceof GoogleStatSettings && same(_accountId, ((GoogleStatSettings) o)._accountId);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + (_accountId == null ? 0 : _accountId.hashCode());
    }
}
