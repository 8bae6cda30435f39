/*
 * Evaluates integer arithmetic written in infix form. evaluateWith trims the text, puts a number
 * in place of each g and passes the result to evaluate. evaluate converts the text with toPostfix
 * into tokens joined by n, splits them and runs them on a stack. toPostfix keeps digits and
 * leading signs together as number tokens and relies on Operator to recognise operators, rank them
 * and apply them. Null or blank input to evaluateWith yields 0, while evaluate rejects null with
 * an IllegalArgumentException.
 */
package unnamed;

import java.util.Stack;

public final class ExpressionEvaluator {
   public static final int evaluateWith(String expression, int value) {
      if(expression == null) {
         return 0;
      } else if((expression = expression.trim()) != null && !expression.equals("")) {
         // every "g" is replaced by the given value
         for(int i = 0; i < expression.length(); ++i) {
            // Each match is replaced by the decimal digits of value and scanning carries on past
            // the splice; inserted digits never equal g, so with value 12, g+g becomes 12+12.
            if(expression.substring(i, i + 1).equals("g")) {
               String head = (new StringBuffer()).append(expression.substring(0, i)).append(value).toString();
               String tail = "";
               if(i != expression.length()) {
                  tail = expression.substring(i + 1, expression.length());
               }

               expression = (new StringBuffer()).append(head).append(tail).toString();
            }
         }

         return evaluate(expression);
      } else {
         return 0;
      }
   }

   public static final int evaluate(String expression) {
      String postfix;
      if((postfix = toPostfix(expression)) == null) {
         throw new IllegalArgumentException("Expression is null!");
      } else {
         String[] tokens = ImageLoader.split(postfix, "n");
         Stack stack = new Stack();

         // Operands are pushed as strings, and an operator pops the right operand first and then
         // the left, so 8n3n- computes 8-3=5 rather than 3-8; the value left on top is the result.
         for(int i = 0; i < tokens.length; ++i) {
            if(!Operator.isOperator(tokens[i])) {
               stack.push(tokens[i]);
            } else {
               Operator operator = Operator.fromSymbol(tokens[i]);
               int right = Integer.parseInt(stack.pop().toString());
               int left = Integer.parseInt(stack.pop().toString());
               stack.push(String.valueOf(operator.apply(left, right)));
            }
         }

         return Integer.parseInt(stack.pop().toString());
      }
   }

   // Converts an infix expression to postfix, tokens separated by "n".
   public static final String toPostfix(String expression) {
      if(expression == null) {
         return null;
      } else {
         // One-character strings let each character be classified on its own, and numbers are
         // rebuilt because consecutive digits go into the buffer with no separator; spaces are
         // skipped, so 1 2 reads as 12.
         String[] chars = new String[expression.length()];

         int i;
         for(i = 0; i < chars.length; ++i) {
            chars[i] = expression.substring(i, i + 1);
         }

         Stack stack = new Stack();
         StringBuffer buffer = new StringBuffer(chars.length);
         boolean pendingSeparator = false;
         boolean signAllowed = true;
         int priority = 0;

         for(i = 0; i < chars.length; ++i) {
            String token;
            if(!(token = chars[i]).equals(" ")) {
               // A separator is owed only after an operator, and it is written just before the
               // next non-space character, which keeps the digits of one number together.
               if(pendingSeparator) {
                  buffer.append("n");
                  pendingSeparator = false;
               }

               // A sign is allowed at the start and right after an operator, so in 2*-3 the minus
               // joins the operand -3 instead of acting as subtraction.
               if(isSign(token) && signAllowed) {
                  buffer.append(token);
               } else if(isNumber(token)) {
                  signAllowed = false;
                  buffer.append(token);
               } else if(isOpenParen(token)) {
                  stack.push(token);
               } else if(isCloseParen(token)) {
                  signAllowed = false;

                  // Operators back to the matching open parenthesis are emitted, and that
                  // parenthesis is then discarded without being written.
                  while(!stack.peek().equals("(")) {
                     buffer.append("n").append(stack.pop());
                  }

                  stack.pop();
               } else {
                  pendingSeparator = true;
                  if(Operator.isOperator(token)) {
                     signAllowed = true;
                     if(stack.isEmpty() || stack.peek() == "(") {
                        stack.push(token);
                        continue;
                     }

                     priority = Operator.precedence(token);

                     // Equal precedence also pops, which gives left associativity: 8-3-2 becomes
                     // 8n3n-n2n-, which evaluates to 3.
                     while(!stack.isEmpty() && Operator.precedence(stack.peek()) >= priority) {
                        buffer.append("n").append(stack.pop());
                     }

                     stack.push(token);
                  }
               }
            }
         }

         while(!stack.isEmpty()) {
            buffer.append("n").append(stack.pop());
         }

         return buffer.toString();
      }
   }

   private static final boolean isSign(String token) {
      return !token.equals("-") && !token.equals("+")?false:true;
   }

   private static final boolean isNumber(String token) {
      try {
         Integer.parseInt(token);
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   private static final boolean isOpenParen(String token) {
      return token.equals("(");
   }

   private static final boolean isCloseParen(String token) {
      return token.equals(")");
   }
}
