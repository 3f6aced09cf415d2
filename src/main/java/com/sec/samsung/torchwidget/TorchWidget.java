/*
 * An app widget that steps the torch through off and three on levels. It keeps its state in two
 * system settings: "torch_widget" holds the widget's level from 0 to 3, and "torch_light" is set
 * by the settings on/off path. A tap broadcasts the onoff action, and onReceive then calls
 * changeWidgetOnOff, which builds fresh views through buildUpdate. There updateButtons reads the
 * stored level, stores and broadcasts the next one, and sets the matching image. The other actions
 * write the settings directly, after which initButtons redraws the image from the stored level and
 * pushes it to every instance.
 */
package com.sec.samsung.torchwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

public class TorchWidget extends AppWidgetProvider {

    /**
     * Used by initButtons and changeWidgetOnOff to push the same views to every instance of this
     * provider at once rather than to a single id.
     */
    static final ComponentName THIS_APPWIDGET = new ComponentName("com.sec.samsung.torchwidget",
            "com.sec.samsung.torchwidget.TorchWidget");

    @Override
    public void onEnabled(Context context) {

        Log.i("flash widget", "onEnabled");

        super.onEnabled(context);

        // These views carry only the image that initButtons sets, with no click intent attached.
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.torch_widget);

        // show the stored flash status
        initButtons(views, context);

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        Log.i("flash widget", "onUpdate");

        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.torch_widget);

        // Request code 0 with FLAG_UPDATE_CURRENT yields one shared PendingIntent that carries no
        // widget id, so a tap on any instance advances the one shared level.
        Intent onoffIntent = new Intent("com.sec.samsung.torchwidget.onoff");
        PendingIntent pOnoffIntent = PendingIntent.getBroadcast(context, 0,
                onoffIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_onoff, pOnoffIntent);
        // Each id first receives the views with only the click intent. initButtons then adds the
        // image to the same object and pushes it to all instances through THIS_APPWIDGET, so the
        // final views hold both.
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        initButtons(views, context);
    }

    /**
     * appWidgetId is never read, and the only caller passes -1. Building the views is not free of
     * side effects, because updateButtons advances the stored level and broadcasts it.
     */
    static RemoteViews buildUpdate(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.torch_widget);

        Intent onoffIntent = new Intent("com.sec.samsung.torchwidget.onoff");
        PendingIntent pOnoffIntent = PendingIntent.getBroadcast(context, 0,
                onoffIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_onoff, pOnoffIntent);

        Log.i("flash widget", "widget buildUpdate()");
        updateButtons(views, context);

        return views;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts to onUpdate, onEnabled and the
        // like before the custom actions are checked below.
        super.onReceive(context, intent);
        final String action = intent.getAction();
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.torch_widget);
        // initButtons replaces the views of every instance with these, so they carry the tap too.
        Intent onoffIntent = new Intent("com.sec.samsung.torchwidget.onoff");
        PendingIntent pOnoffIntent = PendingIntent.getBroadcast(context, 0,
                onoffIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_onoff, pOnoffIntent);
        if ("com.sec.samsung.torchwidget.onoff".equals(action)) {
            Log.i("flash widget", "onReceive(): WIDGET_ONOF_ACTION.equals");
            // While torch_light is nonzero, a tap only shows the toast and the level does not
            // change.
            if (getAssistiveLight(context) == 0) {
                changeWidgetOnOff(context);
            } else {
                // show the torch status is disable
                Toast.makeText(context, R.string.disable_msg,
                        Toast.LENGTH_SHORT).show();
            }
        } else if ("com.sec.samsung.torchwidget.settings_on".equals(action)) {
            Log.i("flash widget", "onReceive(): WIDGET_SETTINGS_ON");
            // Torch_on also resets torch_widget to 0, so the redraw shows the off image even
            // though torch_light is 1.
            Torch_on(context);
            initButtons(views, context);
        } else if ("com.sec.samsung.torchwidget.settings_off".equals(action)) {
            Log.i("flash widget", "onReceive(): WIDGET_SETTINGS_OFF");
            Torch_off(context);
            initButtons(views, context);
        } else if ("com.sec.samsung.torchwidget.widget_off".equals(action)) {
            Log.i("flash widget", "onReceive(): WIDGET_SETTINGS_OFF");
            Torch_off_widget(context);
            initButtons(views, context);
        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            // Removing any one instance turns the torch off and resets both settings.
            Log.i("TAG", "onReceive(): ACTION_APPWIDGET_DELETED");
            Torch_off_widget(context);
            initButtons(views, context);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Log.i("TAG", "onReceive(): BOOT_COMPLETED");
            // At boot both settings go back to 0, so the widget starts from the off image.
            Torch_off_widget(context);
            initButtons(views, context);
        }
    }

    public static void changeWidgetOnOff(Context context) {
        RemoteViews views = buildUpdate(context, -1);
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);
        appWidgetManager.updateAppWidget(THIS_APPWIDGET, views);
        Log.i("flash widget", "changeWidgetOnOff");
    }

    private static void Torch_on(Context context) {
        // torch_light=1 is what makes onReceive refuse taps. The action sent is the same one that
        // level 2 uses.
        Settings.System.putInt(context.getContentResolver(),
                "torch_light", 1);
        Settings.System.putInt(context.getContentResolver(),
                "torch_widget", 0);
        // The settings are already written before the broadcast, so a failed send leaves the
        // stored state changed and only logs the error.
        try {
            Intent torch_intent = new Intent("com.sec.samsung.torchwidget.torch_on_2");
            context.sendBroadcast(torch_intent);
            Log.i("flash widget", "Torch_on: 2");
        } catch (Exception ex) {
            Log.e("flash widget", "could not turn on torch light", ex);
        }
    }

    private static void Torch_off(Context context) {
        Settings.System.putInt(context.getContentResolver(),
                "torch_light", 0);
        Settings.System.putInt(context.getContentResolver(),
                "torch_widget", 0);
        try {
            Intent torch_intent = new Intent("com.sec.samsung.torchwidget.torch_off");
            context.sendBroadcast(torch_intent);
            Log.i("flash widget", "Torch_off: 0");
        } catch (Exception ex) {
            Log.e("flash widget", "could not turn off torch light", ex);
        }
    }

    /**
     * Levels 1 to 3 write only torch_widget and leave torch_light unchanged.
     */
    private static void Torch_on_1(Context context) {
        Settings.System.putInt(context.getContentResolver(),
                "torch_widget", 1);
        try {
            Intent torch_intent = new Intent("com.sec.samsung.torchwidget.torch_on_1");
            context.sendBroadcast(torch_intent);
            Log.i("flash widget", "Torch_on_1: 1");
        } catch (Exception ex) {
            Log.e("flash widget", "could not turn on torch light", ex);
        }
    }

    private static void Torch_on_2(Context context) {
        Settings.System.putInt(context.getContentResolver(),
                "torch_widget", 2);
        try {
            Intent torch_intent = new Intent("com.sec.samsung.torchwidget.torch_on_2");
            context.sendBroadcast(torch_intent);
            Log.i("flash widget", "Torch_on_2: 2");
        } catch (Exception ex) {
            Log.e("flash widget", "could not turn on torch light", ex);
        }
    }

    private static void Torch_on_3(Context context) {
        Settings.System.putInt(context.getContentResolver(),
                "torch_widget", 3);
        try {
            Intent torch_intent = new Intent("com.sec.samsung.torchwidget.torch_on_3");
            context.sendBroadcast(torch_intent);
            Log.i("flash widget", "Torch_on_3: 3");
        } catch (Exception ex) {
            Log.e("flash widget", "could not turn on torch light", ex);
        }
    }

    private static void Torch_off_widget(Context context) {
        Settings.System.putInt(context.getContentResolver(),
                "torch_light", 0);
        Settings.System.putInt(context.getContentResolver(),
                "torch_widget", 0);
        if (getAssistiveLight(context) == 0) {
            try {
                Intent torch_intent = new Intent("com.sec.samsung.torchwidget.torch_off");
                context.sendBroadcast(torch_intent);
                Log.i("flash widget", "Torch_off_widget: 0");
            } catch (Exception ex) {
                Log.e("flash widget", "could not turn off torch light", ex);
            }
        }
    }

    // advance the torch to the next mode and update the button
    private static void updateButtons(RemoteViews views, Context context) {
        // Example: a stored 1 calls Torch_on_2, which stores 2, sends torch_on_2 and shows that
        // image. A stored 3 calls Torch_off_widget, which stores 0 and shows the off image. A
        // value outside 0 to 3 matches no branch, so nothing is sent and no image is set.
        int flash_mode = getFlashOnOffMode(context);
        if (flash_mode == 0) {
            Torch_on_1(context);

            views.setImageViewResource(R.id.widget_onoff, R.drawable.torch_on_1);
        } else if (1 == flash_mode) {
            Torch_on_2(context);
            views.setImageViewResource(R.id.widget_onoff, R.drawable.torch_on_2);
        } else if (2 == flash_mode) {
            Torch_on_3(context);
            views.setImageViewResource(R.id.widget_onoff, R.drawable.torch_on_3);
        } else if (3 == flash_mode) {
            Torch_off_widget(context);
            views.setImageViewResource(R.id.widget_onoff, R.drawable.torch_off);
        }

    }

    // init the torch buttons
    private static void initButtons(RemoteViews views, Context context) {


        // Unlike updateButtons, this only mirrors the stored level and never broadcasts. An
        // out-of-range value leaves the image unset but still pushes the views.
        int flash_mode = getFlashOnOffMode(context);
        if (flash_mode == 0) {
            Log.i("flash widget", "initButtons:off");
            views.setImageViewResource(R.id.widget_onoff, R.drawable.torch_off);
        } else if (1 == flash_mode) {
            Log.i("flash widget", "initButtons:on_1");
            views.setImageViewResource(R.id.widget_onoff, R.drawable.torch_on_1);
        } else if (2 == flash_mode) {
            Log.i("flash widget", "initButtons:on_2");
            views.setImageViewResource(R.id.widget_onoff, R.drawable.torch_on_2);
        } else if (3 == flash_mode) {
            Log.i("flash widget", "initButtons:on_3");
            views.setImageViewResource(R.id.widget_onoff, R.drawable.torch_on_3);
        }

        // Instruct the widget manager to update the widget
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);
        // Replaces the views of every instance of this provider with the given views.
        appWidgetManager.updateAppWidget(THIS_APPWIDGET, views);

    }


    private static int getFlashOnOffMode(Context context) {
        // An unset value reads as 0, so a fresh install starts at off and the first tap goes to
        // level 1.
        return Settings.System.getInt(context.getContentResolver(),
                "torch_widget", 0);
    }

    private static int getAssistiveLight(Context context) {
        // An unset value reads as 0, which leaves taps enabled.
        return Settings.System.getInt(context.getContentResolver(),
                "torch_light", 0);
    }


}
