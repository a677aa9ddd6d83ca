/*
 * Stand-in for the platform's sibling cost app utility WriteLogUtils: writes an operation log
 * entry (AppLogInfo) to the log service.
 */
package kd.macc.cad.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public class WriteLogUtils {

    /** Logs the operation on the entity; the app is the entity's prefix ("sca_ppvrpt" → "sca"). */
    public static void writeLog(ILogService logService, RequestContext ctx, String opName, String opDescription,
            String entityId, IDataModel model) {
        int cut = entityId.indexOf('_');
        writeLog(logService, ctx, opName, opDescription, entityId, cut > 0 ? entityId.substring(0, cut) : entityId);
    }

    public static void writeLog(ILogService logService, RequestContext ctx, String opName, String opDescription,
            String entityId, String appNum) {
        AppLogInfo info = new AppLogInfo();
        info.setOpName(opName);
        info.setOpDescription(opDescription);
        info.setBizObjID(entityId);
        info.setBizAppID(appNum);
        info.setOrgID(ctx.getOrgId());
        info.setUserID(ctx.getCurrUserId());
        logService.addLog(info);
    }
}
