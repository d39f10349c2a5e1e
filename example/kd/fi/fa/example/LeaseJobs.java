/*
 * Jobs of the example start (see README): each job calls the module as the host platform would and prints the result.
 */
package kd.fi.fa.example;

public class LeaseJobs {
    /** Runs the named job; false when the job is not one of this class's. */
    public static boolean run(String job, String[] args) throws Exception {
        switch (job) {
            default:
                return false;
        }
    }
}
