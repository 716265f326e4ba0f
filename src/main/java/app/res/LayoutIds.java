package app.res;

import com.evmenex.airplayer2.R;

/**
 * Layout ids. passwordDialog is the settings list's password dialog layout (dialog_pwd).
 */
public abstract class LayoutIds {
    public static int layout_address_dlg = R.layout.layout_address_dlg;
    public static int layout_passwd_dlg = R.layout.layout_passwd_dlg;
    public static int main = R.layout.main;
    public static int passwordDialog = R.layout.dialog_pwd;
    public static int passwordLayout = R.layout.password_layout;
    public static int renameDialog = R.layout.rename_dialog;
    public static int settingsLayout = R.layout.settings_layout;
    public static int toastLayout = R.layout.toast_layout;
}
