/*
 * Builds the form fields for a lottery entry and hands them to the shared HttpClient, whose result
 * goes to the given handler. Which fields go in depends on the lottery's type and on whether it
 * requires an address or a birth date.
 */
package de.belmevan.pulsschlag.util;

import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Lottery;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.network.ResponseHandler;
import de.belmevan.pulsschlag.gui.fragments.content.lottery.LotteryData;

import java.util.HashMap;
import java.util.Map;

public class LotteryUtils {

    public static void postForLottery(final Document document, final Lottery lottery, final LotteryData data, final ResponseHandler<Void> handler) {

        Map<String, String> params = new HashMap<String, String>();
        // Types other than MEDIA and QUESTION add no answer field.
        switch (lottery.getType()) {
            case MEDIA:
                params.put("image", data.getImageId().toString());
                break;
            case QUESTION:
                params.put("answer", data.getAnswerId().toString());
                break;
        }

        if (lottery.isRequiresAddress()) {
            params.put("street", data.getStreet());
            params.put("city", data.getCity());
            params.put("zipcode", data.getZipCode());
            params.put("phone", data.getPhone());
        }

        if (lottery.isRequiresBirthDate()) {
            // The birth date is sent as whole Unix seconds: getTime() of 86400000 ms becomes
            // "86400", and any leftover milliseconds are dropped.
            params.put("birthdate", Long.valueOf(data.getBirthDate().getTime() / 1000).toString());
        }

        HttpClient.shared().postForLottery(document, params, handler);
    }
}
