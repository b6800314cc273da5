/*
 * Tests UpdateManager with a LoginActivity as host. check() asks whether an update is needed,
 * waits on the main looper for the answer, and then shows the update dialog when the answer is
 * yes. Tests control the answer by writing the installed versionCode into Robolectric's package
 * record, where the release is version 2. The download test also registers what the downloaded
 * archive contains, because the host cannot read signatures from the file itself.
 */
package work.cpan.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    private LoginActivity activity;
    private UpdateManager manager;
    /**
     * A one-element array so the callback lambda can store the answer; null means no answer yet,
     * and it must be reset before a second check in the same test.
     */
    private Boolean[] needed;

    @Before
    public void setUp() throws Exception {
        Board.start();
        activity = Robolectric.setupActivity(LoginActivity.class);
        manager = new UpdateManager(activity);
        needed = new Boolean[1];
    }

    private PackageInfo installed() {
        // This is the shadow's own record, so changing its fields changes what the app reads for
        // its installed version.
        return shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("work.cpan.tv");
    }

    private AlertDialog check() throws Exception {
        manager.checkIfNeedUpdate(hasUpdate -> needed[0] = hasUpdate);
        Board.await(() -> needed[0] != null);
        if (needed[0]) {
            manager.showUpdateDialog();
        }
        // Returns null when no update is needed, so tests can assert that no dialog was shown.
        return needed[0] ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    @Test
    public void olderVersionIsOfferedTheRelease() throws Exception {
        Board.openBoard();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Opening the board with installed version 1 shows the optional offer: current and new
        // version, release date and notes on separate lines, with a cancel button.
        assertEquals("当前版本：1.0\n更新版本：1.1\n发布日期：2026年12月01日\n看板显示更快",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void mandatoryUpdateExitsOnItsNegativeButton() throws Exception {
        // At version 0 the update is mandatory, so the negative button reads exit and finishes the
        // activity.
        installed().versionCode = 0;
        AlertDialog dialog = check();
        assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Board.await(() -> activity.isFinishing());
    }

    @Test
    public void upToDateOrRefusedChecksShowNoDialog() throws Exception {
        // Version 2 matches the release, so there is no dialog and no toast.
        installed().versionCode = 2;
        assertNull(check());
        assertNull(ShadowToast.getLatestToast());

        // At version -1 the server refuses the check, which shows a toast and no dialog.
        installed().versionCode = -1;
        needed[0] = null;
        assertNull(check());
        assertEquals("更新检测失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadedReleaseIsCheckedBeforeItIsInstalled() throws Exception {
        // The host reads no signatures from an archive, so the test tells it what the download holds.
        File apk = new File(UpdateManager.getDownloadPath(), "tvboard-kanban.apk");
        // The installed app and the archive share a signature, so only the package name decides
        // whether the first download is accepted.
        Signature key = new Signature(new byte[]{1, 2, 3});
        installed().signatures = new Signature[]{key};
        PackageInfo archive = new PackageInfo();
        archive.packageName = "work.cpan.other";
        archive.signatures = new Signature[]{key};
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);

        check().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Board.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("下载更新文件失败", ShadowToast.getTextOfLatestToast());
        // An archive with another package name is rejected: a toast appears, the file is deleted,
        // and the server log still shows the upgrade request for version 2.
        assertFalse(apk.exists());
        assertTrue(new String(Files.readAllBytes(Paths.get("target/board-server.log"))).contains("upgrade-log version=2"));

        // With the package name matching, the same download passes and an install intent with the
        // package archive MIME type starts.
        archive.packageName = "work.cpan.tv";
        needed[0] = null;
        check().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] install = new Intent[1];
        Board.await(() -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The file size equal to the served release shows the whole archive was downloaded.
        assertEquals(new File("stubs/release.apk").length(), apk.length());
    }
}
