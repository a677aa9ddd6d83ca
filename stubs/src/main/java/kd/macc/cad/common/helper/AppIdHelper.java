/*
 * Stand-in for the platform's sibling cost app helper AppIdHelper: the app number of the form's
 * show parameter.
 */
package kd.macc.cad.common.helper;

import kd.bos.form.IFormView;

public class AppIdHelper {

    /** The view's app number, "sca" when it has none. */
    public static String getCurAppNumAndDefaultSca(IFormView view) {
        String appId = getCurAppNum(view);
        return appId == null || appId.isEmpty() ? "sca" : appId;
    }

    public static String getCurAppNum(IFormView view) {
        return view.getFormShowParameter().getAppId();
    }
}
