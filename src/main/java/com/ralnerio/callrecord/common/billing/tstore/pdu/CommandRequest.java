/*
 * Builds the command payload for Converter.toJson. makeParam collects an app id, an optional
 * action and product ids into a Parameter, and makeRequest pairs that Parameter with a method
 * name. Both classes have only private constructors, so these static factories are the only way to
 * create them, and every field is final once built.
 */
package com.ralnerio.callrecord.common.billing.tstore.pdu;

import java.util.ArrayList;
import java.util.List;

public class CommandRequest {
    public final String method;
    public final Parameter param;

    public static class Parameter {
        public final String appid;

        public final String action;
        public final List<String> product_id = new ArrayList<String>();
        /**
         * Product ids are copied in argument order, and a null array leaves product_id empty
         * instead of failing.
         */
        private Parameter(String appid, String action, String... product_id) {
            this.appid = appid;
            this.action = action;
            if (product_id != null) {
                for (String product : product_id) {
                    this.product_id.add(product);
                }
            }
        }
        private Parameter(String appid, String... product_id) {
            this.appid = appid;
            this.action = null;
            if (product_id != null) {
                for (String product : product_id) {
                    this.product_id.add(product);
                }
            }
        }

        /**
         * A call with only strings after appid picks this overload, and action stays null; the
         * other overload needs an explicit array after the action.
         */
        public static Parameter makeParam(String appid, String... product_id) {
            return new Parameter(appid, product_id);
        }

        public static Parameter makeParam(String appid, String action, String[] product_id) {
            return new Parameter(appid, action, product_id);
        }
    }

    private CommandRequest(String method, Parameter param) {
        this.method = method;
        this.param = param;
    }

    public static CommandRequest makeRequest(String method, Parameter param) {
        return new CommandRequest(method, param);
    }
}
