/*
 * Host services a plugin can reach: a message callback that returns an object, the context and
 * activity, an executor, and starting an activity for a result on a plugin's behalf.
 */
package app.plugin;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CordovaPlugin;

import java.util.concurrent.ExecutorService;

public interface PluginHost {
    Object onMessage(String id, Object data);

    Context getContext();

    ExecutorService getThreadPool();

    AppCompatActivity getActivity();

    void startActivityForResult(CordovaPlugin plugin, Intent intent, int requestCode);
}
