package unnamed;

/**
 * Logs error reports as "report <area>/<code> <detail>". A report with a Throwable comes from the
 * transport, possibly on another thread: it is also queued as a Job (kind 20) so that the main
 * loop tells the user.
 */
public class ErrorReporter
{
    private final Scheduler queue;

    public ErrorReporter(Scheduler queue)
    {
        this.queue = queue;
    }

    public void report(short area, short code)
    {
        report(area, code, null, 0);
    }

    public void reportCode(short area, short code)
    {
        report(area, code);
    }

    public void report(short area, short code, String detail)
    {
        report(area, code, detail, 0);
    }

    public void report(short area, short code, String detail, long value)
    {
        System.out.println("report " + area + "/" + code + " " + (detail == null ? "" : detail)
                + (value == 0 ? "" : " " + value));
    }

    public void report(short code, String detail, Throwable error)
    {
        System.out.println("report " + code + " " + detail + " " + error);
        if (queue != null) { queue.post(new Job(0, code, detail, error)); }
    }
}
