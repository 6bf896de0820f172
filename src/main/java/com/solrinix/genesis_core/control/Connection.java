/*
 * Sends till open and close requests to the key server and turns each reply into a small slot map.
 * Each public method lists its form fields as alternating names and values and hands them to post.
 * post form-encodes them, POSTs them to the base URL joined with the action name, reads the whole
 * reply and maps each known field to its slot. The base URL is the only state and is fixed at
 * construction.
 */
package com.solrinix.genesis_core.control;

import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Asks the key server for an offline till's keys. Requests and replies are form-encoded; a reply
 * becomes 0 code ("0" is success), 1 description, 2 key and 3 display key.
 */
public class Connection {
    /**
     * Prefix for every request. post appends "open" or "close" with no separator, so any slash
     * must already be part of it.
     */
    private final String server;

    public Connection(String server) {
        this.server = server;
    }

    public SparseArray<String> OpenOfflineTill(String APPID, String MODULE, String client, String user,
                                               String version, String co, String branch, String till,
                                               String cashier, double open_float) throws IOException {
        // The float is sent through String.valueOf, so an open float of 100 goes out as "100.0".
        return post("open", "APPID", APPID, "MODULE", MODULE, "client", client, "user", user,
                "version", version, "co", co, "branch", branch, "till", till, "cashier", cashier,
                "open_float", String.valueOf(open_float));
    }

    public SparseArray<String> CloseOfflineTill(String APPID, String MODULE, String client, String user,
                                                String version, String co, String branch, String till,
                                                String open_key, double close_float, double cash,
                                                double cheques, double credit_cards, double vouchers,
                                                double transfers, double tender1, double tender2,
                                                double tender3, double tender4) throws IOException {
        // Each name sits at an even index with its value right after it, which is the order post
        // reads them in.
        return post("close", "APPID", APPID, "MODULE", MODULE, "client", client, "user", user,
                "version", version, "co", co, "branch", branch, "till", till, "open_key", open_key,
                "close_float", String.valueOf(close_float), "cash", String.valueOf(cash),
                "cheques", String.valueOf(cheques), "credit_cards", String.valueOf(credit_cards),
                "vouchers", String.valueOf(vouchers), "transfers", String.valueOf(transfers),
                "tender1", String.valueOf(tender1), "tender2", String.valueOf(tender2),
                "tender3", String.valueOf(tender3), "tender4", String.valueOf(tender4));
    }

    /** Posts the name and value pairs to the action; an unreachable server throws. */
    private SparseArray<String> post(String action, String... pairs) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            if (i > 0) body.append('&');
            // Only values are URL-encoded, because the names are fixed literals; till 7 and
            // cashier "ann x" give till=7&cashier=ann+x.
            body.append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection http = (HttpURLConnection) new URL(server + action).openConnection();
        http.setRequestMethod("POST");
        // Output must be enabled before getOutputStream, which opens the connection and sends the
        // body.
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // HttpURLConnection throws here for an unreachable server or an error status, so callers
        // get an IOException, never a partial map.
        try (InputStream in = http.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) reply.write(buffer, 0, n);
        }
        List<String> names = Arrays.asList("code", "desc", "key", "display");
        SparseArray<String> response = new SparseArray<>();
        // The slot is the field's index in names: code 0, desc 1, key 2, display 3. Unknown names
        // and fields without '=' are dropped, and a repeated name keeps its last value, so
        // "code=0&desc=Till+7+is+open" gives {0:"0", 1:"Till 7 is open"}.
        for (String field : reply.toString("UTF-8").split("&")) {
            String[] pair = field.split("=", 2);
            int slot = names.indexOf(pair[0]);
            if (slot >= 0 && pair.length == 2) response.put(slot, URLDecoder.decode(pair[1], "UTF-8"));
        }
        return response;
    }
}
