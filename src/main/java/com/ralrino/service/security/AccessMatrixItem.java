/*
 * Holds one row of the access matrix: a grant flag for each of the free, premium and pro tiers,
 * set only at construction.
 */
package com.ralrino.service.security;

class AccessMatrixItem {
    private boolean grantedForFree;
    private boolean grantedForPremium;
    private boolean grantedForPro;

    /**
     * Private, so the three factories give the only combinations: all three tiers, premium and
     * pro, or pro only. For example, createPremiumAndPro yields free=false, premium=true and
     * pro=true.
     */
    private AccessMatrixItem(boolean grantedForFree, boolean grantedForPremium, boolean grantedForPro) {
        this.grantedForFree = grantedForFree;
        this.grantedForPremium = grantedForPremium;
        this.grantedForPro = grantedForPro;
    }

    boolean isGrantedForFree() {
        return grantedForFree;
    }

    boolean isGrantedForPremium() {
        return grantedForPremium;
    }

    boolean isGrantedForPro() {
        return grantedForPro;
    }

    static AccessMatrixItem createAll() {
        return new AccessMatrixItem(true, true, true);
    }

    static AccessMatrixItem createPremiumAndPro() {
        return new AccessMatrixItem(false, true, true);
    }

    static AccessMatrixItem createOnlyPro() {
        return new AccessMatrixItem(false, false, true);
    }
}
