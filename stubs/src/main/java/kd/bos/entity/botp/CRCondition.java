// Stand-in for the host platform: a condition as the condition editor returns it: description, filter rows and an optional expression.
// JSON shape: {"exprDesc":"...","exprTran":"...","expression":"","filterCondition":{"filterRow":[...]}}.
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition {
    private String exprDesc;
    private String exprTran;
    private String expression;
    private FilterCondition filterCondition = new FilterCondition();

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }

    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
