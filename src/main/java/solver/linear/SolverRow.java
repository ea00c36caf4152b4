/*
 * Represents one row of a linear constraint system as a constant plus weighted variables,
 * optionally keyed by a pivot variable, and is used through LinearSystem. Builder methods such as
 * addEquality, addGreaterThanEqual, addCenterConstraint and addBoundedEquality set the
 * coefficients and the constant for one constraint and return the row for chaining. solve
 * substitutes out variables that have a definition row, a final value or a synonym, and keeps
 * doing so until none are left. pickPivot and pivotOn then choose a variable and rewrite the row
 * so that it is keyed on that variable. findPivotCandidate picks the most negative slack or error
 * coefficient for entering-variable searches, and the coefficient storage sits behind the
 * RowVariables interface.
 */
package solver.linear;

import java.util.ArrayList;

public class SolverRow implements LinearSystem.Row {
    /**
     * Stays null after the no-argument constructor, so every method that touches coefficients
     * needs the Cache constructor or a later assignment.
     */
    public RowVariables variables;
    /**
     * Set by tryPivot and initVariable, and by the DEBUG-only checks once a keyed row has no
     * variables left; only resetRow clears it.
     */
    boolean done = false;
    boolean flagged = false;
    float constant = 0;
    /**
     * The variable this row is keyed on, returned by getKey; null means the row has no key yet.
     */
    SolverVariable pivot = null;
    /**
     * Scratch list for solve: it is filled during a pass and cleared before the next one.
     */
    ArrayList pendingVariables = new ArrayList();

    public SolverRow() {
    }

    public SolverRow(Cache cache) {
        variables = new RowVariableList(this, cache);
    }

    /**
     * Counts a variable as safe when its usageCount is zero or one.
     */
    private boolean isSafePivot(SolverVariable v, LinearSystem system) {
        if (v.usageCount <= 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns the SLACK or ERROR variable with the most negative coefficient, skipping ids set in
     * avoidMask and the excluded variable, or null if none qualifies. Example: slack -2, error -5
     * and unrestricted -7 give the error variable, because unrestricted variables are never
     * eligible.
     */
    private SolverVariable findPivotCandidate(boolean[] avoidMask, SolverVariable exclude) {
        int count = variables.getSize();
        SolverVariable best = null;
        float bestVal = 0;
        for (int i = 0; i < count; i++) {
            float coeff = variables.getCoefficient(i);
            if (coeff < 0) {
                SolverVariable v = variables.getVariable(i);
                if (avoidMask != null && avoidMask[v.id]) {
                    continue;
                }
                if (v == exclude) {
                    continue;
                }
                if (v.type == SolverVariable.Type.SLACK || v.type == SolverVariable.Type.ERROR) {
                    // Strict comparison, so on a tie the earlier index is kept.
                    if (coeff < bestVal) {
                        bestVal = coeff;
                        best = v;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Substitutes a variable whose value is known: the amount the row holds for it times its value
     * moves into the constant, and the variable is dropped. Example: amount 3 and value 4 add 12
     * to the constant.
     */
    public void pivotVariable(LinearSystem system, SolverVariable toRemove, boolean ref) {
        if (toRemove != null && toRemove.isFinalValue) {
            float v = variables.getVariableValue(toRemove);
            constant += (toRemove.value * v);
            variables.removeVariable(toRemove, ref);
            // With ref set, the variable also records this row through addToRow.
            if (ref) {
                toRemove.addToRow(this);
            }
            // Rows are marked done here only when DEBUG is on.
            if (LinearSystem.DEBUG) {
                if (variables.getSize() == 0) {
                    done = true;
                    system.changed = true;
                }
            }
        }
    }

    /**
     * Adds another row into this one. addRow returns the factor applied, and the other row's
     * constant is scaled by the same factor; with ref set, other.pivot must be non-null.
     */
    public void pivotRow(LinearSystem system, SolverRow other, boolean ref) {
        float coeff = variables.addRow(other, ref);
        constant += (other.constant * coeff);
        if (ref) {
            other.pivot.addToRow(this);
        }
        if (LinearSystem.DEBUG) {
            if (pivot != null && variables.getSize() == 0) {
                done = true;
                system.changed = true;
            }
        }
    }

    /**
     * Replaces a synonym variable with the cache variable at its synonymIndex, keeping the same
     * amount, and moves amount times synonymCoefficient into the constant.
     */
    public void pivotSlack(LinearSystem system, SolverVariable slack, boolean ref) {
        if (slack != null && slack.isSynonym) {
            float v = variables.getVariableValue(slack);
            constant += (slack.synonymCoefficient * v);
            variables.removeVariable(slack, ref);
            if (ref) {
                slack.addToRow(this);
            }
            variables.addVariable(system.cache.solverVariables[slack.synonymIndex], v, ref);
            if (LinearSystem.DEBUG) {
                if (variables.getSize() == 0) {
                    done = true;
                    system.changed = true;
                }
            }
        }
    }

    public void solve(LinearSystem system) {
        if (system.rows.length == 0) {
            return;
        }
        boolean kp = true;
        while (kp) {
            // The variable list is re-read on every pass because a substitution can bring in new
            // variables that need substituting too.
            int k = variables.getSize();
            for (int i = 0; i < k; i++) {
                SolverVariable variable = variables.getVariable(i);
                if (variable.definitionIndex != -1 || variable.isFinalValue || variable.isSynonym) {
                    pendingVariables.add(variable);
                }
            }
            int tps = pendingVariables.size();
            if (tps > 0) {
                for (int j = 0; j < tps; j++) {
                    SolverVariable pendingV = (SolverVariable) pendingVariables.get(j);
                    if (pendingV.isFinalValue) {
                        pivotVariable(system, pendingV, true);
                    } else if (pendingV.isSynonym) {
                        pivotSlack(system, pendingV, true);
                    } else {
                        // definitionIndex selects the row that defines this variable, and that row
                        // is added in to eliminate it.
                        SolverRow pendingRow = system.rows[pendingV.definitionIndex];
                        pivotRow(system, pendingRow, true);
                    }
                }
                // Clearing here means the next pass sees only variables collected from the updated
                // row.
                pendingVariables.clear();
            } else {
                // The loop ends only after a pass finds nothing left to substitute.
                kp = false;
            }
        }
        if (LinearSystem.DEBUG) {
            if (pivot != null && variables.getSize() == 0) {
                done = true;
                system.changed = true;
            }
        }
    }

    @Override
    public void updateConstant(SolverVariable variable) {
        float value = 1;
        if (variable.strength == 1) {
        } else if (variable.strength == 2) {
            value = 1000;
        } else if (variable.strength == 3) {
            value = 1000000;
        } else if (variable.strength == 4) {
            value = 1000000000;
        } else if (variable.strength == 5) {
            value = 1000000000000f;
        }
        variables.putVariable(variable, value);
    }

    @Override
    public void copyFrom(LinearSystem.Row sourceRow) {
        if (sourceRow instanceof SolverRow) {
            SolverRow solverRow = (SolverRow) sourceRow;
            this.pivot = null;
            this.variables.clear();
            for (int i = 0; i < solverRow.variables.getSize(); i++) {
                SolverVariable v = solverRow.variables.getVariable(i);
                float amount = solverRow.variables.getCoefficient(i);
                this.variables.addVariable(v, amount, true);
            }
        }
    }

    @Override
    public SolverVariable getEnteringVariable(LinearSystem system, boolean[] mask) {
        return findPivotCandidate(mask, null);
    }

    public SolverVariable findEnteringAvoiding(SolverVariable blocked) {
        return findPivotCandidate(null, blocked);
    }

    /**
     * Puts the old pivot back into the row with coefficient -1 and clears its definitionIndex,
     * then removes v and makes it the pivot. The constant is divided by the negated removed
     * coefficient, and that value is passed to scaleRow. Example: constant 6 and v at -2 give val
     * 2 and a constant of 3.
     */
    void pivotOn(SolverVariable v) {
        if (pivot != null) {
            variables.putVariable(pivot, -1.0f);
            pivot.definitionIndex = -1;
            pivot = null;
        }
        float val = variables.removeVariable(v, true) * -1.0f;
        pivot = v;
        // A val of exactly 1 leaves the constant unchanged, so the division and scaling are
        // skipped.
        if (val == 1.0f) {
            return;
        }
        constant = constant / val;
        variables.scaleRow(val);
    }

    /**
     * Unlike clear, this also resets done.
     */
    public void resetRow() {
        this.pivot = null;
        this.variables.clear();
        this.constant = 0;
        this.done = false;
    }

    @Override
    public void clear() {
        variables.clear();
        pivot = null;
        constant = 0;
    }

    @Override
    public boolean isEmpty() {
        // A row counts as empty only with no pivot, a zero constant and no variables.
        return pivot == null && constant == 0 && variables.getSize() == 0;
    }

    /**
     * Adds a matched pair of error variables for the same id, ep at +1 and em at -1.
     */
    public SolverRow addError(LinearSystem system, int id) {
        variables.putVariable(system.createErrorVariable(id, "ep"), 1f);
        variables.putVariable(system.createErrorVariable(id, "em"), -1f);
        return this;
    }

    /**
     * The constant is the magnitude of value, and the sign goes onto the variable. Example: -5
     * gives constant 5 and coefficient +1, while 5 gives constant 5 and coefficient -1.
     */
    public SolverRow addSingleBound(SolverVariable variable, int value) {
        if (value < 0) {
            constant = value * -1;
            variables.putVariable(variable, 1);
        } else {
            constant = value;
            variables.putVariable(variable, -1);
        }
        return this;
    }

    /**
     * A negative margin swaps the signs of A and B so the constant stays positive; a zero margin
     * leaves the constant as it was. Example: margin -3 gives constant 3, A at +1 and B at -1.
     */
    public SolverRow addEquality(SolverVariable variableA, SolverVariable variableB, int margin) {
        boolean negative = false;
        if (margin != 0) {
            if (margin < 0) {
                margin *= -1;
                negative = true;
            }
            constant = margin;
        }
        if (!negative) {
            variables.putVariable(variableA, -1);
            variables.putVariable(variableB, 1);
        } else {
            variables.putVariable(variableA, 1);
            variables.putVariable(variableB, -1);
        }
        return this;
    }

    /**
     * Same sign handling as addEquality, with the slack taking B's sign: +1 for a non-negative
     * margin and -1 for a negative one.
     */
    public SolverRow addGreaterThanEqual(SolverVariable variableA, SolverVariable variableB,
                                         SolverVariable slack, int margin) {
        boolean negative = false;
        if (margin != 0) {
            if (margin < 0) {
                margin *= -1;
                negative = true;
            }
            constant = margin;
        }
        if (!negative) {
            variables.putVariable(variableA, -1);
            variables.putVariable(variableB, 1);
            variables.putVariable(slack, 1);
        } else {
            variables.putVariable(variableA, 1);
            variables.putVariable(variableB, -1);
            variables.putVariable(slack, -1);
        }
        return this;
    }

    /**
     * Same as addGreaterThanEqual except that the slack takes A's sign, so its effect is reversed.
     */
    public SolverRow addLessThanEqual(SolverVariable variableA, SolverVariable variableB,
                                      SolverVariable slack, int margin) {
        boolean negative = false;
        if (margin != 0) {
            if (margin < 0) {
                margin *= -1;
                negative = true;
            }
            constant = margin;
        }
        if (!negative) {
            variables.putVariable(variableA, -1);
            variables.putVariable(variableB, 1);
            variables.putVariable(slack, -1);
        } else {
            variables.putVariable(variableA, 1);
            variables.putVariable(variableB, -1);
            variables.putVariable(slack, 1);
        }
        return this;
    }

    /**
     * Each of the four variables is weighted by half, and the bias is negated into the constant.
     */
    public SolverRow addCenter(SolverVariable midVar, SolverVariable blockA, SolverVariable blockB,
                               SolverVariable slack, float bias) {
        variables.putVariable(blockB, 0.5f);
        variables.putVariable(slack, 0.5f);
        variables.putVariable(midVar, -0.5f);
        variables.putVariable(blockA, -0.5f);
        constant = -bias;
        return this;
    }

    /**
     * The parameters are used as they stand: left and top take negative coefficients, and midVar
     * and right take positive ones. Equal sizes or a zero total give all unit weights; a zero
     * width keeps only midVar and left, and a zero height keeps only top and right.
     */
    public SolverRow addCenterConstraint(float width, float total, float height,
                                         SolverVariable midVar,
                                         SolverVariable left,
                                         SolverVariable top,
                                         SolverVariable right) {
        constant = 0;
        if (total == 0 || width == height) {
            variables.putVariable(midVar, 1);
            variables.putVariable(left, -1);
            variables.putVariable(right, 1);
            variables.putVariable(top, -1);
        } else {
            if (width == 0) {
                variables.putVariable(midVar, 1);
                variables.putVariable(left, -1);
            } else if (height == 0) {
                variables.putVariable(top, 1);
                variables.putVariable(right, -1);
            } else {
                // total cancels out, so this is width over height. Example: width 2, height 4 and
                // total 10 give 0.5, so right is 0.5 and top is -0.5.
                float valLeft = (width / total) / (height / total);
                variables.putVariable(midVar, 1);
                variables.putVariable(left, -1);
                variables.putVariable(right, valLeft);
                variables.putVariable(top, -valLeft);
            }
        }
        return this;
    }

    /**
     * When the constant is negative, it is flipped and normalize is applied to the coefficients.
     */
    void ensurePositive() {
        if (constant < 0) {
            constant *= -1;
            variables.normalize();
        }
    }

    /**
     * A row is usable only when it has a pivot. An unrestricted pivot accepts any constant, while
     * other pivots need a constant that is not below zero.
     */
    boolean isUsable() {
        return pivot != null
                && (pivot.type == SolverVariable.Type.UNRESTRICTED
                || !(constant < 0));
    }

    boolean hasVariable(SolverVariable v) {
        return variables.hasVariable(v);
    }

    @Override
    public String toString() {
        String str = "";
        str += describe();
        return str;
    }

    /**
     * Builds text such as "x = 5.0 - 2.0 y + z" for pivot x, constant 5 and coefficients -2 for y
     * and 1 for z. A missing pivot prints "0", and a row with no terms ends in "0.0".
     */
    String describe() {
        String output = "";
        if (pivot == null) {
            output += "" + "0";
        } else {
            output += "" + pivot;
        }
        output += " = ";
        boolean addedvar = false;
        if (constant != 0) {
            output += constant;
            addedvar = true;
        }
        int count = variables.getSize();
        for (int i = 0; i < count; i++) {
            SolverVariable v = variables.getVariable(i);
            if (v == null) {
                continue;
            }
            float amount = variables.getCoefficient(i);
            if (amount == 0) {
                continue;
            }
            // if the variable is used..
            String name = v.toString();
            if (!addedvar) {
                // The first term gets "- " with no leading space, and later terms are joined with
                // " + " or " - ".
                if (amount < 0) {
                    output += "- ";
                    amount = amount * -1;
                }
            } else {
                if (amount > 0) {
                    output += " + ";
                } else {
                    output += " - ";
                    amount = amount * -1;
                }
            }
            // Unit coefficients print only the variable name.
            if (amount == 1) {
                output += name;
            } else {
                output += amount + " " + name;
            }
            addedvar = true;
        }
        if (!addedvar) {
            output += "0.0";
        }
        return output;
    }

    /**
     * Encodes fromVar - toVar + ratio*secondTo - ratio*secondFrom and leaves the constant
     * untouched.
     */
    public SolverRow addRatioConstraint(
            SolverVariable toVar,
            SolverVariable fromVar,
            SolverVariable secondTo,
            SolverVariable secondFrom,
            float ratio) {
        variables.putVariable(toVar, -1);
        variables.putVariable(fromVar, 1);
        variables.putVariable(secondTo, ratio);
        variables.putVariable(secondFrom, -ratio);
        return this;
    }

    SolverRow setRatio(SolverVariable target, SolverVariable secondary, float ratio) {
        variables.putVariable(target, -1);
        variables.putVariable(secondary, ratio);
        return this;
    }

    /**
     * Fixes v to value by making it the pivot, storing the value on v and in the constant, and
     * marking the row done; the coefficients are left as they were.
     */
    SolverRow initVariable(SolverVariable v, int value) {
        pivot = v;
        v.value = value;
        constant = value;
        done = true;
        return this;
    }

    /**
     * Returns true when no pivot could be found. An empty variable list marks the row done either
     * way.
     */
    boolean tryPivot(LinearSystem system) {
        SolverVariable pivot = pickPivot(system);
        boolean noneFound = false;
        if (pivot == null) {
            // can't pivot!
            noneFound = true;
        } else {
            pivotOn(pivot);
        }
        if (variables.getSize() == 0) {
            done = true;
        }
        return noneFound;
    }

    /**
     * Prefers UNRESTRICTED variables with the lowest coefficient of any sign, and falls back to
     * the most negative other variable only when no unrestricted one appears. Example:
     * unrestricted a at 3 (unsafe), b at 5 (safe) and c at 1 (unsafe) end on c.
     */
    SolverVariable pickPivot(LinearSystem system) {
        float scoreThreshold = 0;
        float dropEntering = 0;
        boolean chosenSafe = false;
        boolean tempSafe = false;
        SolverVariable chosenMatch = null;
        SolverVariable tempMatch = null;
        int count = variables.getSize();
        for (int i = 0; i < count; i++) {
            float amount = variables.getCoefficient(i);
            SolverVariable v = variables.getVariable(i);

            // Take the lowest coefficient; a safe variable still replaces an unsafe one.
            if (v.type == SolverVariable.Type.UNRESTRICTED) {
                if (chosenMatch == null) {
                    chosenMatch = v;
                    scoreThreshold = amount;
                    chosenSafe = isSafePivot(v, system);
                } else if (scoreThreshold > amount) {
                    chosenMatch = v;
                    scoreThreshold = amount;
                    chosenSafe = isSafePivot(v, system);
                } else if (!chosenSafe && isSafePivot(v, system)) {
                    chosenMatch = v;
                    scoreThreshold = amount;
                    chosenSafe = true;
                }
            } else if (chosenMatch == null && amount < 0) {
                if (tempMatch == null) {
                    tempMatch = v;
                    dropEntering = amount;
                    tempSafe = isSafePivot(v, system);
                } else if (dropEntering > amount) {
                    tempMatch = v;
                    dropEntering = amount;
                    tempSafe = isSafePivot(v, system);
                } else if (!tempSafe && isSafePivot(v, system)) {
                    tempMatch = v;
                    dropEntering = amount;
                    tempSafe = true;
                }
            }
        }

        if (chosenMatch != null) {
            return chosenMatch;
        }
        return tempMatch;
    }

    @Override
    public SolverVariable getKey() {
        return pivot;
    }

    SolverRow setVariable(SolverVariable v, int value) {
        variables.putVariable(v, value);
        return this;
    }

    /**
     * When variableStart equals endVariable, the row is variable + endTarget - 2*start regardless
     * of bias or margins. A bias of 0.5 gives unit weights, zero or below anchors to the start,
     * one or above anchors to the end, and anything else mixes the two by bias.
     */
    SolverRow addBoundedEquality(
            SolverVariable variable, SolverVariable variableStart, int variableStartMargin, float bias,
            SolverVariable endVariable, SolverVariable endTarget, int endTargetMargin) {

        if (variableStart == endVariable) {
            variables.putVariable(variable, 1);
            variables.putVariable(endTarget, 1);
            variables.putVariable(variableStart, -2);
            return this;
        }
        if (bias == 0.5f) {
            variables.putVariable(variable, 1);
            variables.putVariable(variableStart, -1);
            variables.putVariable(endVariable, -1);
            variables.putVariable(endTarget, 1);
            if (variableStartMargin > 0 || endTargetMargin > 0) {
                // The constant is set only if a margin is positive, and becomes endTargetMargin
                // minus variableStartMargin. Example: 2 and 6 give 4.
                constant = -variableStartMargin + endTargetMargin;
            }
        } else if (bias <= 0) {
            variables.putVariable(variable, -1);
            variables.putVariable(variableStart, 1);
            constant = variableStartMargin;
        } else if (bias >= 1) {
            variables.putVariable(endTarget, -1);
            variables.putVariable(endVariable, 1);
            constant = -endTargetMargin;
        } else {
            variables.putVariable(variable, (1 - bias) * 1);
            variables.putVariable(variableStart, (1 - bias) * -1);
            variables.putVariable(endVariable, -1 * bias);
            variables.putVariable(endTarget, 1 * bias);
            if (variableStartMargin > 0 || endTargetMargin > 0) {
                // Example: bias 0.25 with margins 4 and 8 gives -4*0.75 + 8*0.25 = -1.
                constant = -variableStartMargin * (1 - bias) + endTargetMargin * bias;
            }
        }
        return this;
    }

    /**
     * Storage contract for row coefficients. pivotRow scales the other row's constant by the
     * factor addRow returns, and pivotOn uses the value removeVariable returns as the removed
     * coefficient.
     */
    public interface RowVariables {
        int getSize();

        void normalize();

        float addRow(SolverRow row, boolean b);

        float getVariableValue(SolverVariable variable);

        void clear();

        /**
         * Returns wether this variables is in the row
         *
         * @param v the variable to check
         * @return true if the variable is in the row.
         */
        boolean hasVariable(SolverVariable v);

        SolverVariable getVariable(int index);

        void putVariable(SolverVariable variable, float value);

        float removeVariable(SolverVariable variable, boolean b);

        void scaleRow(float value);

        void addVariable(SolverVariable solverVariable, float f, boolean ref);

        float getCoefficient(int index);
    }
}
