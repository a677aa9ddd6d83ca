package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.operate.FormOperate;

/** Stand-in for the platform's BeforeDoOperationEventArgs: the operation about to run; a plug-in may cancel it. */
public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;

    public BeforeDoOperationEventArgs(FormOperate source) {
        super(source);
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
