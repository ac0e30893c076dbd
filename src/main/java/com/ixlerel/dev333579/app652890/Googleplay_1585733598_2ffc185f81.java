package com.ixlerel.dev333579.app652890;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1585733598_2ffc185f81 {

    public void runIntent(Context context) {

        String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1585733598_2ffc185f81_sublink);

        if (StoreLinkUtils.isAmazonDevice()){
            String productID = StoreLinkUtils.extractId(sublink);
            // An empty ID shows a toast instead of opening anything.
            if (productID.length() > 0) {
                StoreLinkUtils.openLink(
                        context,
                        String.format("amzn://apps/%s", productID),
                        String.format("http://www.amazon.com/gp/mas/dl/%s", productID));
            } else
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();

        } else if (StoreLinkUtils.isAlternativeStore()) {
            String storeAppLink = StoreLinkUtils.findAlternativeId(context, sublink);
            if (storeAppLink != null && !storeAppLink.equals(""))
                StoreLinkUtils.openLink(context, storeAppLink, storeAppLink);
        } else {
            String fallBackMarketLink = "http://play.google.com/store/";
            if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
                fallBackMarketLink = "http://play.google.com/store/apps/";
            else if (sublink.startsWith("dev?"))
                fallBackMarketLink = "https://play.google.com/store/apps/";
            String storeAppLink = "market://";
            StoreLinkUtils.openLink(context, storeAppLink + sublink, fallBackMarketLink + sublink);
        }
    }
}
