/*
 * Reads one-line answers from the user and prints status lines through one shared instance. Its
 * methods are synchronized, so prompts from concurrent threads do not interleave. AskFor prefers
 * the console, which can hide typed input. Without a console it prints to standard output and
 * reads standard input through a reader made on first use and kept, so buffered lines are not lost
 * between calls.
 */
package com.fenvetra.Common;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Console prompts and status lines. Answers come from the console when there is one, else from
 * standard input, one line each.
 */
public class QueryUser {

    private static QueryUser queries = null;

    private BufferedReader in = null;

    public static synchronized QueryUser getQueryUser()
    {
        if (queries == null) {
            queries = new QueryUser();
        }
        return queries;
    }

    /**
     * Shows the prompt, with the suggestion as an example when there is one, and returns the
     * line typed ("" at end of input). A hidden prompt does not echo the answer on a console.
     */
    public synchronized String AskFor(String prompt, String suggestion, boolean hidden)
    {
        // suggestion must not be null; for example, prompt "Host" with suggestion "a" shows "Host
        // (a) ".
        if (suggestion.length() > 0) {
            prompt += " (" + suggestion + ")";
        }
        prompt += " ";
        Console console = System.console();
        String answer = null;
        if (console != null) {
            if (hidden) {
                char[] typed = console.readPassword("%s", prompt);
                if (typed != null) answer = new String(typed);
            } else {
                answer = console.readLine("%s", prompt);
            }
        } else {
            System.out.print(prompt);
            System.out.flush();
            try {
                if (in == null) in = new BufferedReader(new InputStreamReader(System.in));
                answer = in.readLine();
            } catch (IOException ex) {
            }
        }
        // End of input, a console read that ends, or an IOException all give "", which the SSH
        // prompts treat as giving up.
        return answer == null ? "" : answer;
    }

    public synchronized void ReportStatus(String status)
    {
        System.err.println(status);
    }
}
