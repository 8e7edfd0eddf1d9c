/*
 * Turns one stats event into an AT Internet tag and sends it at once. process first calls
 * initialize, which keeps one ATTag and the settings it was built from in static fields shared by
 * every instance, and rebuilds the tag only when either is missing or the settings differ. READ,
 * SUBLAYOUT and LAUNCHAPP set a page name, the three order types fill order fields, DOWNLOADISSUE
 * and READISSUE become click tags, and any other type with stats info becomes an action click. The
 * tag is then sent and flushed; events matching no branch still send an empty ATParams.
 */
package com.ralvavan.stats;

import android.content.Context;

import com.ralvavan.dp.reader.model.stats.ATXitiStatSettings;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;
import com.ralvavan.utils.StringUtils;
import com.at.ATParams;
import com.at.ATTag;

import java.util.HashMap;

/**
 * Atinternet xiti stats operation
 */
public class ATXitiStatOperation extends StatOperation {

	/**
	 * Static so the library is initialised once per settings change rather than once per event.
	 */
	private static ATTag attag = null;
	private static ATXitiStatSettings atXitiSettings = null;

	public ATXitiStatOperation(Context context, StatEvent event, StatsType statsType, StatSettings statSettings) {
		super(context, event, statsType, statSettings);
	}

	public ATXitiStatOperation(Context context, StatsType statsType, HashMap<String, Object> info) {
		super(context, statsType, info);
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralvavan.stats.StatOperation#process(java.lang.String)
	 */
	@Override
	protected Boolean process(String extraParams) throws Exception {

		ATParams atp = new ATParams();

		// Must run before the branches below, since the download, read, launch and fallback
		// branches read the static atXitiSettings that this call sets.
		initialize(_context, currentSettings);

		if (currentEvent.getType() == StatEventType.READ || currentEvent.getType() == StatEventType.SUBLAYOUT) {
			// The page name is derived from the event using the settings' page pattern.
			atp.setPage(currentEvent.getPageName(currentSettings.getPagePattern()));
		} else if (currentEvent.getType() == StatEventType.ORDERCREATED) {
			// Fields the event does not carry get fixed values here; the price, when present,
			// feeds all three price setters, and taxes are set only when non-null.
			atp.setOrderId(currentEvent.getOrderId());
			atp.setCartId(currentEvent.getCartId());
			atp.setNewCustomer(false);
			atp.setDelivery("");
			atp.setShippingCostWithoutTaxe("0", "0");
			atp.setPaymentMethod("androidInapp");
			atp.setPromotionCode("");
			String price = currentEvent.getPrice();
			if (price != null) {
				atp.setOrderPriceWithTaxes(price);
				atp.setOrderPriceWithoutTaxes(price);
				atp.setOrderPrice(price);
			}
			if (currentEvent.getTaxe() != null) {
				atp.setTaxes(currentEvent.getTaxe());
			}
			atp.setDiscountWithTaxes("0", "0");
			atp.setStatus("1");
			atp.setLevel2("8");
			atp.put("tp", "pre1");
		} else if (currentEvent.getType() == StatEventType.ORDERCANCELED) {
			atp.setOrderId(currentEvent.getOrderId());
			atp.setCartId(currentEvent.getCartId());
			atp.setStatus("2");
		} else if (currentEvent.getType() == StatEventType.ORDERVALIDATED) {
			atp.put("tp", "conf1");
			atp.setLevel2("8");
			atp.setOrderId(currentEvent.getOrderId());
			atp.setCartId(currentEvent.getCartId());
			atp.setStatus("3");
		} else if (currentEvent.getType() == StatEventType.DOWNLOADISSUE) {
			// The click label joins the settings tag and the issue name with "::", so a tag "dl"
			// and issue "May" give "dl::May".
			atp.xt_click("", atXitiSettings.getDowloadTag() + "::" + currentEvent.getIssueName(), ATParams.clicType.download);
		} else if (currentEvent.getType() == StatEventType.READISSUE) {
			atp.xt_click("", atXitiSettings.getReadTag() + "::" + currentEvent.getIssueName(), ATParams.clicType.action);
		} else if (currentEvent.getType() == StatEventType.LAUNCHAPP) {
			// With no launch tag configured, the app id becomes the page name instead.
			if (StringUtils.isNullOrEmpty(atXitiSettings.getLaunchTag())) {
				atp.setPage(currentEvent.getAppId());
			} else {
				atp.setPage(atXitiSettings.getLaunchTag());
			}
		} else if (!StringUtils.isNullOrEmpty(currentEvent.getStatsInfo())) {
			// Using xtclick
			String chapter = atXitiSettings.getIssueId();
			// The settings' issue id wins; the event's issue id is used only when that is null or
			// empty.
			if (StringUtils.isNullOrEmpty(chapter)) {
				chapter = currentEvent.getIssueId();
			}
			// The label is chapter;type;info, so chapter "12", a type printing as SHARE and info
			// "p3" give "12;SHARE;p3".
			String action = String.format("%s;%s;%s", chapter, currentEvent.getType().toString(), currentEvent.getStatsInfo());
			atp.xt_click("", action, ATParams.clicType.action);
		}

		// Send Data
		atp.xt_sendTag();
		// Force Sending Now (without waiting for the next page send)
		ATTag.sendNow();

		return true;
	}

	/**
	 * Initialize instance
	 * 
	 * @param context
	 * @param settings
	 */
	private void initialize(Context context, StatSettings settings) {
		// equals against the incoming settings decides whether a new tag must be built.
		if (attag == null || atXitiSettings == null || !atXitiSettings.equals(settings)) {

			atXitiSettings = (ATXitiStatSettings) settings;
			
			attag = ATTag.init(context, atXitiSettings.getSubDomain(), atXitiSettings.getSiteId(), atXitiSettings.getSubSiteId());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralvavan.stats.StatOperation#restoreIfNoService()
	 */
	@Override
	public boolean restoreIfNoService() {
		// Returns false, whereas the Ralvavan operation returns true.
		return false;
	}
}
