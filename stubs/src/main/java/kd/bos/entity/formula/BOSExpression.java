// Stand-in for the host platform: a formula over the fields of a form, parsed by Apache Commons JEXL.
package kd.bos.entity.formula;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlScript;

public class BOSExpression {
    static final JexlEngine ENGINE = new JexlBuilder().strict(false).silent(false).create();

    private final JexlScript script;

    public BOSExpression(String expression) {
        this.script = ENGINE.createScript(expression);
    }

    JexlScript getScript() {
        return script;
    }

    /** The field names the formula reads. */
    public Set<String> getVars() {
        Set<String> vars = new LinkedHashSet<>();
        for (List<String> path : script.getVariables()) {
            vars.add(String.join(".", path));
        }
        return vars;
    }
}
