// Stand-in for the host platform: the functions a formula may call; the formulas of this module call none.
package kd.bos.entity.function;

public class FunctionManage {
}
