// Stand-in for the host platform: a formula with the data it is evaluated on.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.function.FunctionManage;

public class ExpressionParameter {
    private final String expression;
    private final RowDataModel model;

    public ExpressionParameter(String expression, RowDataModel model, FunctionManage functionManage) {
        this.expression = expression;
        this.model = model;
    }

    public void setActiveRow(DynamicObject row) {
        model.setActiveRow(row);
    }

    public String getExpression() {
        return expression;
    }

    public RowDataModel getModel() {
        return model;
    }
}
