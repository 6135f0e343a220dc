/*
 * Checks that Config reads the sub-domain from host.properties on external storage. With no file,
 * with another key, with a value containing a slash, or after the file is deleted, the sub-domain
 * is empty. A subdomain entry yields it with a trailing dot, and BelreNixActivity then loads the
 * site under it. Each write replaces the whole file, so every step sees only its one line.
 */
package com.belrenix.mobile.production.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.webkit.WebView;

import com.belrenix.mobile.production.R;
import com.belrenix.mobile.production.StubApi;
import com.belrenix.mobile.production.activities.BelreNixActivity;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    /**
     * FileWriter truncates an existing file, so each call replaces the previous properties; mkdirs
     * makes sure the storage directory exists first.
     */
    private static void writeHostFile(String text) throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        FileWriter writer = new FileWriter(new File(dir, "host.properties"));
        writer.write(text);
        writer.close();
    }

    @Test
    public void subDomainComesFromHostPropertiesOnExternalStorageUntilItIsDeleted() throws Exception {
        assertEquals("", Config.getSubDomain(StubApi.context()));

        writeHostFile("subdomain=beta\n");
        // The trailing dot lets the value be prefixed to the host directly: "beta." plus
        // "mobile.site1.example".
        assertEquals("beta.", Config.getSubDomain(StubApi.context()));
        BelreNixActivity activity = Robolectric.buildActivity(BelreNixActivity.class).setup().get();
        assertEquals("https://beta.mobile.site1.example/", shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadedUrl());

        writeHostFile("host=other\n");
        // A file without a subdomain key gives the same empty result as no file.
        assertEquals("", Config.getSubDomain(StubApi.context()));
        // Only a sub-domain of the site: a slash would make the rest of the URL another host's path
        writeHostFile("subdomain=other.example/\n");
        assertEquals("", Config.getSubDomain(StubApi.context()));
        // deleteHostFile returns true here because the file exists when it is called.
        assertTrue(new Config().deleteHostFile());
        assertEquals("", Config.getSubDomain(StubApi.context()));
    }
}
