package kd.bos.form.operate;

/** Stand-in for the platform's FormOperate: an operation of the form, known by its key (e.g. exportexcel). */
public class FormOperate {
    private final String operateKey;

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
