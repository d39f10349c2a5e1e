/*
 * Jobs of the example start (see README): the lease termination check and the lease change bill checks,
 * called as the host does when a user terminates contracts or saves, submits, audits, pushes or unaudits a bill.
 */
package kd.fi.fa.example;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.model.LeaseTerminationParam;
import kd.fi.fa.business.validator.lease.LeaseChangeBillValidator;
import kd.fi.fa.business.validator.lease.TerminationValidator;

public class LeaseJobs {
    /** Runs the named job; false when the job is not one of this class's. */
    public static boolean run(String job, String[] args) throws Exception {
        switch (job) {
            // Each argument is one contract in the form read by terminationParam, and all of them
            // are checked together by one TerminationValidator.
            case "lease-terminate": {
                List<LeaseTerminationParam> params = new ArrayList<>();
                for (String arg : args) {
                    params.add(terminationParam(arg));
                }
                // An empty message list prints as "passed".
                printMessages("termination check of " + String.join(" ", args), new TerminationValidator(params).validate());
                return true;
            }
            case "lease-save":
                // Each change bill job loads the bill by the id in args[0] and prints the messages
                // of the matching LeaseChangeBillValidator check.
                printMessages("save check of change bill " + args[0], LeaseChangeBillValidator.validate4Save(changeBill(args[0])));
                return true;
            case "lease-submit": {
                DynamicObject bill = changeBill(args[0]);
                // Submit also needs the bill's lease contract, loaded through the bill's
                // leasecontract_id; the middle argument is passed as null.
                DynamicObject contract = BusinessDataServiceHelper.loadSingle(bill.getLong("leasecontract_id"), "fa_lease_contract");
                printMessages("submit check of change bill " + args[0], LeaseChangeBillValidator.validate4Submit(bill, null, contract));
                return true;
            }
            case "lease-audit":
                printMessages("audit check of change bill " + args[0], LeaseChangeBillValidator.validate4Audit(changeBill(args[0])));
                return true;
            case "lease-push":
                printMessages("push check of change bill " + args[0], LeaseChangeBillValidator.validate4Push(changeBill(args[0])));
                return true;
            case "lease-unaudit":
                printMessages("unaudit check of change bill " + args[0], LeaseChangeBillValidator.validate4UnAudit(changeBill(args[0])));
                return true;
            default:
                return false;
        }
    }

    /** contract:terminationDate:changeMode[:renewalEndDate]; an empty part is left unset. */
    public static LeaseTerminationParam terminationParam(String arg) throws Exception {
        // Appending ":::" guarantees at least four parts, and the -1 limit keeps trailing empty
        // ones: "7::3" becomes "7::3:::", giving contract 7, no termination date, change mode 3
        // and no renewal end date.
        String[] parts = (arg + ":::").split(":", -1);
        // Empty numeric parts become 0 and empty date parts null; a non-numeric part throws
        // NumberFormatException.
        return new LeaseTerminationParam(parts[0].isEmpty() ? 0L : Long.parseLong(parts[0]), date(parts[1]),
                parts[2].isEmpty() ? 0L : Long.parseLong(parts[2]), date(parts[3]));
    }

    private static Date date(String text) throws Exception {
        // A new SimpleDateFormat is made at each call, using the default time zone; text whose
        // start does not match yyyy-MM-dd throws ParseException.
        return text.isEmpty() ? null : new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    private static DynamicObject changeBill(String id) {
        return BusinessDataServiceHelper.loadSingle(Long.parseLong(id), "fa_lease_change_bill");
    }

    /**
     * Several messages are joined with line breaks and printed as one value.
     */
    private static void printMessages(String title, List<String> messages) {
        FaExample.print(title, messages.isEmpty() ? "passed" : String.join("\n", messages));
    }
}
