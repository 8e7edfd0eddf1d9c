/*
 * STAND-IN for the AT Internet tag parameters (com.at), which no public repository serves. Only
 * the members the app calls exist. Each setter fills one query parameter of the hit that
 * xt_sendTag() queues on ATTag (sent by ATTag.sendNow()).
 */
package com.at;

import java.util.LinkedHashMap;

public class ATParams {

    /** Kind of a click hit: "T" (download) or "A" (action) in the "clic" parameter. */
    public enum clicType {
        download("T"), action("A");

        private final String _code;

        clicType(String code) {
            _code = code;
        }

        public String getCode() {
            return _code;
        }
    }

    private final LinkedHashMap<String, String> _params = new LinkedHashMap<String, String>();

    public ATParams() {
    }

    public void put(String key, String value) {
        _params.put(key, value);
    }

    public void setPage(String page) {
        put("p", page);
    }

    public void setLevel2(String level2) {
        put("s2", level2);
    }

    public void setOrderId(String orderId) {
        put("cmd", orderId);
    }

    public void setCartId(String cartId) {
        put("idcart", cartId);
    }

    public void setNewCustomer(boolean newCustomer) {
        put("newcus", newCustomer ? "1" : "0");
    }

    public void setDelivery(String delivery) {
        put("dl", delivery);
    }

    public void setShippingCostWithoutTaxe(String costWithoutTaxes, String costWithTaxes) {
        put("fpht", costWithoutTaxes);
        put("fp", costWithTaxes);
    }

    public void setPaymentMethod(String paymentMethod) {
        put("mp", paymentMethod);
    }

    public void setPromotionCode(String promotionCode) {
        put("pcd", promotionCode);
    }

    public void setOrderPriceWithTaxes(String price) {
        put("mtttc", price);
    }

    public void setOrderPriceWithoutTaxes(String price) {
        put("mtht", price);
    }

    public void setOrderPrice(String price) {
        put("mt", price);
    }

    public void setTaxes(String taxes) {
        put("tax", taxes);
    }

    public void setDiscountWithTaxes(String discountWithoutTaxes, String discountWithTaxes) {
        put("dscht", discountWithoutTaxes);
        put("dsc", discountWithTaxes);
    }

    public void setStatus(String status) {
        put("st", status);
    }

    /**
     * Makes this hit a click named name; a non-empty level2 sets the "s2" parameter.
     */
    public void xt_click(String level2, String name, clicType type) {
        if (level2 != null && level2.length() > 0) {
            put("s2", level2);
        }
        put("p", name);
        put("clic", type.getCode());
    }

    /**
     * Queues the hit on the tagger set up by ATTag.init.
     */
    public void xt_sendTag() {
        ATTag.getInstance().addHit(_params);
    }
}
