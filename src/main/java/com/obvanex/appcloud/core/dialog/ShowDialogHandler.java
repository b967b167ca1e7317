package com.obvanex.appcloud.core.dialog;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.AppDialog;
import com.obvanex.appcloud.core.appui.clazz.BaseModule;

import org.json.JSONException;
import org.json.JSONObject;

public final class ShowDialogHandler extends BaseModule {
    public static String NAME = "showdialog";

    public ShowDialogHandler(AppcloudActivity appcloudActivity) {
        super(appcloudActivity);
    }

    // The parsed JSON gives the dialog its title, message, buttons and callbacks.
    public final void showFromJson(String json) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }
        if (jsonObject != null) {
            // Malformed JSON is printed and nothing is shown. For valid JSON a new AppDialog is
            // built each time and shows the parsed fields.
            new AppDialog(this.activity).show(jsonObject);
        }
    }
}
