package app.api.parser;

import org.json.JSONObject;

/**
 * This class is the parser for budget query.
 */
public class BudgetParser extends ApiResultParser<Integer> {

    @Override
    public Integer parseData(JSONObject json) {
        // Gives -1 when "budget" is missing or is not a number.
        return json.optInt("budget", -1);
    }

}
