/*
 * Runs the system ping command as a child process and turns its text output into a CMPingContext.
 * The public ping(String, int, int) checks its arguments and fills a context. The private ping
 * builds the command line, captures stdout into context.content, times the run and sets rcode and
 * ecode. Only when ecode is 0 does refresh parse the captured text, in three passes: header
 * (cname, ip), then body (per-reply items), then footer (counts, loss, rtt figures). Each pass
 * starts at the line index the previous one returned. Failures surface as integer codes, not
 * thrown exceptions.
 */
package com.im.imtools;

import com.im.imcore.IMCore;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class IMPingTest {
    /**
     * Uses the absolute path only when it names an existing regular file; otherwise the bare name
     * "ping" is left for Runtime.exec to find on the search path.
     */
    private static String getPingToolPath()
    {
        String path = "/system/bin/ping";
        File file = new File(path);

        if(file.isFile() && file.exists())
        {
            return path;
        }

        return "ping";
    }

    /**
     * Returns 1 for a null or invalid context, and 100 or 101 when the process or its stream is
     * missing. Otherwise it returns context.ecode: 0 for exit status 0, 200 for a nonzero exit, or
     * 1000 to 1002 when something is thrown.
     */
    private static int ping(CMPingContext context){
        String cmd = null;
        if(context == null || context.invalid())
        {
            return 1;
        }

        cmd = IMPingTest.getPingToolPath() + " -c " + context.count + " -w " + context.timeout + " " + context.target;

        try {
            int result;
            // dur covers process start, reading all output and closing the stream, but not the
            // later waitFor.
            long tm_begin = System.currentTimeMillis();
            Process process = Runtime.getRuntime().exec(cmd);
            if (process == null) {
                return 100;
            }

            InputStream is = process.getInputStream();
            if(is == null){
                process.destroy();
                return 101;
            }

            InputStreamReader  isr = new InputStreamReader(is);
            BufferedReader  br = new BufferedReader(isr);

            String data = null;

            // A fresh builder replaces any earlier content; each line gets its "\n" back so
            // refresh can split on it.
            context.content = new StringBuilder();

            while (true) {
                data = br.readLine();
                if (data == null) {
                    break;
                }
                context.content.append(data);
                context.content.append("\n");
            }

            // A failure while closing is only printed and does not change ecode.
            try {
                if(is != null)
                {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            long tm_end = System.currentTimeMillis();
            context.dur = tm_end - tm_begin;

            // Waiting happens after stdout is drained. A nonzero exit sets ecode 200, which makes
            // the public ping skip parsing.
            result = process.waitFor();
            if(result == 0)
            {
                context.rcode = 0;
            }
            else
            {
                context.rcode = 1;
                context.ecode = 200;
            }

            process.destroy();
        } catch (IOException e) {
            e.printStackTrace();
            context.emsg = e.toString();
            context.ecode = 1000;
        } catch (Exception e) {
            e.printStackTrace();
            context.emsg = e.toString();
            context.ecode = 1001;
        } catch (Throwable e) {
            e.printStackTrace();
            context.emsg = e.toString();
            context.ecode = 1002;
        }

        return context.ecode;
    }

    /**
     * Returns null without running anything when target is empty, count is outside 1..1000 or
     * timeout is not positive. Otherwise it returns the context even when the run failed, so
     * callers must check ecode. invalid() also rejects a timeout of 10000 or more, which yields
     * ecode 1 here.
     */
    public static CMPingContext ping(String target, int count, int timeout){
        CMPingContext context = null;

        if(target == null || target.isEmpty()) {
            return null;
        }

        if(count <= 0 || count > 1000) {
            return null;
        }

        if(timeout <= 0) {
            return null;
        }

        context = new CMPingContext();

        context.target = target;
        context.count = count;
        context.timeout = timeout;

        context.ecode = IMPingTest.ping(context);

        if(context.ecode != 0)
        {
            return context;
        }

        // The result code of refresh is dropped. Fields not reached by parsing keep their
        // defaults.
        context.refresh(context.content.toString());

        return context;
    }

    /**
     * Values from one reply line; time is the reply time truncated to a whole number.
     */
    public static class CMPingItemData{
        public int size = 0;
        public int ttl = 0;
        public int seq = 0;
        public int time = 0;

        public CMPingItemData(){

        }
    }

    /**
     * Holds the request (target, count, timeout), the run outcome (dur, content, rcode, ecode,
     * emsg) and the parsed statistics.
     */
    public static class CMPingContext{
        public String target = null;
        public int count = 10;
        public int timeout = 3000;

        public long dur = 0;
        public StringBuilder content = null;
        public int rcode = -1;
        public int ecode = 0;
        public String emsg = null;

        public String cname = null;
        public String ip = null;

        public int packets = 0;
        public int received = 0;

        public double loss = 0.0;

        public int delay_min = 0;
        public int delay_avg = 0;
        public int delay_max = 0;
        public int delay_mdev = 0;

        public List<CMPingItemData> items = new ArrayList<>();

        /**
         * True when target is empty, count is not positive, or timeout is outside 1..9999.
         */
        public boolean invalid(){
            if(target == null || target.isEmpty())
            {
                return true;
            }

            if(count <= 0)
            {
                return true;
            }

            if(timeout <= 0 || timeout >= (10 * 1000))
            {
                return true;
            }

            return  false;
        }

        /**
         * Writes all parsed figures and the elapsed time as a single log line.
         */
        public void show()
        {
            IMCore.writeLogContent(true, "CMPING " + "TARGET(" + target + ")" + " CNAME(" + cname + ")" + " IP(" + ip + ")" +
                    " PACKETS(" + packets + ")" + " RECEIVED(" + received + ")" + " LOSS(" + loss + ")" +
                    " DELAY(" + delay_min + "," + delay_avg + "," + delay_max + "," + delay_mdev + ")" +
                    " USED(" + dur + ")");
        }

        /**
         * Returns 0 on success or a negative code naming the failed stage: -20 header, -30 body,
         * -40 footer. Fields set by earlier stages stay set after a later failure. items is
         * appended to and never cleared, so a second call adds the replies again.
         */
        public int refresh(String content)
        {
            int offset = 0;
            String[] line_data = null;
            int ecode = 0;

            if(target == null || target.isEmpty())
            {
                return -1;
            }

            if(content == null || content.isEmpty())
            {
                return -2;
            }

            line_data = content.split("\n");
            // String.split drops trailing empty strings, so content "\n" yields an empty array and
            // -10.
            if(line_data == null || line_data.length <= 0)
            {
                return -10;
            }

            offset = parseHeaderContent(line_data);
            if(offset <= 0)
            {
                return -20;
            }

            offset = parseBodyContent(line_data, offset);
            if(offset <= 0)
            {
                return -30;
            }

            ecode = parseFooterContent(line_data, offset);
            if(ecode <= 0)
            {
                return -40;
            }

            return 0;
        }

        int parseHeaderContent(String[] line_data)
        {
            String data = null;
            String[] block_data = null;
            int work_offset = 0;

            if(line_data == null || line_data.length <= 0)
            {
                return -1;
            }

            for(work_offset = 0; work_offset < line_data.length; work_offset++)
            {
                data = line_data[work_offset];

                if(data == null || data.isEmpty())
                {
                    continue;
                }

                if(!data.contains("PING"))
                {
                    continue;
                }

                block_data = data.split(" ");
                if(block_data == null || block_data.length < 3)
                {
                    return -2;
                }

                cname = block_data[1];
                try {
                    // Strips the first and last characters, the parentheses. A token shorter than
                    // two characters throws and gives -10.
                    ip = block_data[2].substring(1, block_data[2].length() - 1);
                } catch (Exception e) {
                    e.printStackTrace();
                    return -10;
                } catch (Throwable e) {
                    e.printStackTrace();
                    return -11;
                }

                return work_offset + 1;
            }

            return 0;
        }

        /**
         * Skips blank lines from start_index, then reads reply lines up to a blank line, a line
         * containing "---", or the end. It returns the index where it stopped, which the footer
         * pass uses as its start.
         */
        int parseBodyContent(String[] line_data, int start_index)
        {
            String data = null;
            int work_offset = 0;
            String[] block_data = null;
            CMPingItemData itemdata = null;

            if(line_data == null || line_data.length <= 0)
            {
                return -1;
            }

            if(start_index >= line_data.length)
            {
                return -2;
            }

            for(work_offset = start_index; work_offset < line_data.length; work_offset++)
            {
                if(!line_data[work_offset].isEmpty())
                {
                    break;
                }
            }

            for(; work_offset < line_data.length; work_offset++)
            {
                data = line_data[work_offset];

                if(data == null || data.isEmpty())
                {
                    break;
                }

                if(data.contains("---"))
                {
                    break;
                }

                block_data = data.split(" ");
                if(block_data == null || block_data.length < 7)
                {
                    continue;
                }

                // Skips lines with fewer than seven tokens and lines not shaped like "N bytes from
                // ...".
                if(!"bytes".equalsIgnoreCase(block_data[1]) || !"from".equalsIgnoreCase(block_data[2]))
                {
                    continue;
                }
                try {
                    itemdata = new CMPingItemData();
                    try {
                        itemdata.size = Integer.parseInt(block_data[0]);
                        itemdata.seq = Integer.parseInt(block_data[4].split("=")[1]);
                        itemdata.ttl = Integer.parseInt(block_data[5].split("=")[1]);
                        itemdata.time = (int) Double.parseDouble(block_data[6].split("=")[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A line that fails to parse is dropped; it does not abort the pass.
                        itemdata = null;
                    } catch (Throwable e) {
                        e.printStackTrace();
                        itemdata = null;
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                if(itemdata == null)
                {
                    continue;
                }

                items.add(itemdata);
            }

            return work_offset;
        }

        /**
         * Scans from start_index to the end for the summary and rtt lines. It returns the array
         * length on success, -2 when the body already consumed every line, or a negative code when
         * parsing fails.
         */
        int parseFooterContent(String[] line_data, int start_index)
        {
            int work_offset = 0;
            String data = null;
            String[] block_data = null;
            String[] array_data = null;

            if(line_data == null || line_data.length <= 0)
            {
                return -1;
            }

            if(start_index >= line_data.length)
            {
                return -2;
            }

            for(work_offset = start_index; work_offset < line_data.length; work_offset++)
            {
                if(!line_data[work_offset].isEmpty())
                {
                    break;
                }
            }

            for(; work_offset < line_data.length; work_offset++)
            {
                data = line_data[work_offset];

                if(data == null || data.isEmpty())
                {
                    continue;
                }

                block_data = data.split(" ");

                // Skips the "--- ... statistics ---" separator, which the body pass stops on.
                if(block_data[0].contentEquals("---"))
                {
                    continue;
                }

                // For "4 packets transmitted, 4 received, 0% packet loss" the tokens at 0, 3 and 5
                // give packets 4, received 4 and loss 0.0 once the "%" is removed.
                if(block_data[1].equalsIgnoreCase("packets") && (block_data[2].equalsIgnoreCase("transmitted,") || block_data[2].equalsIgnoreCase("transmitted")))
                {
                    try {
                        packets = Integer.parseInt(block_data[0]);
                        received = Integer.parseInt(block_data[3]);
                        loss = Double.parseDouble(block_data[5].substring(0, block_data[5].length() - 1));
                    } catch (Exception e) {
                        e.printStackTrace();
                        return -10;
                    } catch (Throwable e) {
                        e.printStackTrace();
                        return -11;
                    }
                }
                else if(block_data[0].equalsIgnoreCase("rtt"))
                {
                    // For "rtt min/avg/max/mdev = 0.1/0.2/0.3/0.05 ms", names and values are
                    // paired by position. Each value is truncated to int, so all four become 0
                    // here; "stddev" is accepted as the name for mdev.
                    array_data = block_data[1].split("/");
                    block_data = block_data[3].split("/");

                    // A line whose name and value counts differ is skipped without touching the
                    // delay fields.
                    if(array_data.length != block_data.length)
                    {
                        continue;
                    }

                    for(int i = 0; i < array_data.length; i++)
                    {
                        double value = 0;
                        try {
                            value = Double.parseDouble(block_data[i]);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return -20;

                        } catch (Throwable e) {
                            e.printStackTrace();
                            return -21;

                        }

                        if("min".equalsIgnoreCase(array_data[i]))
                        {
                            delay_min = (int) value;
                        }
                        else if("avg".equalsIgnoreCase(array_data[i]))
                        {
                            delay_avg = (int) value;
                        }
                        else if("max".equalsIgnoreCase(array_data[i]))
                        {
                            delay_max = (int) value;
                        }
                        else if("mdev".equalsIgnoreCase(array_data[i]) || "stddev".equalsIgnoreCase(array_data[i]))
                        {
                            delay_mdev = (int) value;
                        }
                    }
                }
            }

            return work_offset;
        }
    }

    public IMPingTest(){
        super();
    }
}
