// Stand-in for the host platform: evaluates a formula with Apache Commons JEXL; its variables are the
// fields of the row and bill it is given.
package kd.bos.entity.formula;

import org.apache.commons.jexl3.JexlContext;

public class CalcExprParser {
    public static Object getExpressionValue(ExpressionParameter parameter) {
        RowDataModel model = parameter.getModel();
        JexlContext context = new JexlContext() {
            @Override
            public Object get(String name) {
                return model.getValue(name);
            }

            @Override
            public void set(String name, Object value) {
                throw new UnsupportedOperationException("A formula may not set " + name);
            }

            @Override
            public boolean has(String name) {
                return true;
            }
        };
        return new BOSExpression(parameter.getExpression()).getScript().execute(context);
    }
}
