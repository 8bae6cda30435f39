package unnamed;

/**
 * Binary operator of ExpressionEvaluator: + - * / on ints.
 */
public final class Operator {

    private char symbol;

    public static boolean isOperator(String s) {
        return s.equals("+") || s.equals("-") || s.equals("*") || s.equals("/");
    }

    /**
     * null for anything that is not an operator.
     */
    public static Operator fromSymbol(String s) {
        if (!isOperator(s)) {
            return null;
        }
        Operator op = new Operator();
        // isOperator only accepts one-character symbols, so the first char is the whole symbol.
        op.symbol = s.charAt(0);
        return op;
    }

    /**
     * + and - bind at 1, * and / at 2; anything else (the "(" kept on the stack) is 0.
     */
    public static int precedence(Object token) {
        if ("+".equals(token) || "-".equals(token)) {
            return 1;
        }
        if ("*".equals(token) || "/".equals(token)) {
            return 2;
        }
        return 0;
    }

    public final int apply(int left, int right) {
        switch (symbol) {
            case '+':
                return left + right;
            case '-':
                return left - right;
            case '*':
                // Results wrap on int overflow.
                return left * right;
            default:
                // Integer division truncates toward zero: 7 / 2 = 3 and -7 / 2 = -3. A right of 0
                // throws ArithmeticException.
                return left / right;
        }
    }
}
