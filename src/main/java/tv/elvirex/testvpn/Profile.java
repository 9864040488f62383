package tv.elvirex.testvpn;

import android.net.Uri;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

// Преобразование vless:// ссылки в конфигурацию xray
class Profile {

    /**
     * ipv4 only adds an IPv4 query strategy to DNS, and fragments may alter streamSettings before
     * the proxy is copied.
     */
    static String config(String raw, boolean ipv4, Fragments fragments) throws Exception {
        Uri link = Uri.parse(raw.trim());
        if (!"vless".equalsIgnoreCase(link.getScheme())
                || link.getHost() == null || link.getUserInfo() == null) {
            throw new Exception("Введите полную ссылку vless://");
        }

        // UUID.fromString rejects user info that is not a UUID, and the round trip rewrites it in
        // canonical lowercase form.
        String uuid = UUID.fromString(link.getUserInfo()).toString();
        // Because param treats an empty value as absent, "type=" falls back to tcp just like a
        // missing type.
        String net = param(link, "type", "tcp");
        String tls = param(link, "security", "none");
        JSONObject stream = obj("network", net, "security", tls);
        if ("reality".equals(tls) || "tls".equals(tls)) {
            JSONObject secure = obj(
                    "serverName", param(link, "sni", link.getHost()),
                    "fingerprint", param(link, "fp", "chrome"));
            if ("reality".equals(tls)) {
                String key = param(link, "pbk", "");
                if (key.isEmpty()) {
                    throw new Exception("В профиле REALITY отсутствует ключ pbk");
                }
                secure.put("publicKey", key)
                        .put("shortId", param(link, "sid", ""))
                        .put("spiderX", param(link, "spx", ""));
            } else if (link.getQueryParameter("alpn") != null) {
                // A value such as "h2,http/1.1" becomes ["h2","http/1.1"]; an alpn that is present
                // but empty falls back to h2.
                JSONArray alpn = new JSONArray(
                        Arrays.asList(param(link, "alpn", "h2").split(",")));
                secure.put("alpn", alpn);
            }
            // The key is derived from the security value, giving "realitySettings" or
            // "tlsSettings"; the comparisons are case-sensitive, so "TLS" reaches the unsupported
            // branch.
            stream.put(tls + "Settings", secure);
        } else if (!"none".equals(tls)) {
            throw new Exception("Неподдерживаемый режим защиты");
        }

        // Значения транспорта строго зависят от типа подключения
        switch (net) {
            case "ws":
                stream.put("wsSettings", obj(
                        "path", param(link, "path", "/"),
                        "host", param(link, "host", "")));
                break;
            case "grpc":
                stream.put("grpcSettings", obj(
                        "serviceName", param(link, "serviceName", ""),
                        "authority", param(link, "authority", ""),
                        "multiMode", "multi".equals(param(link, "mode", "gun"))));
                break;
            case "xhttp":
                stream.put("xhttpSettings", obj(
                        "path", param(link, "path", "/"),
                        "host", param(link, "host", ""),
                        "mode", param(link, "mode", "auto"),
                        "extra", new JSONObject(param(link, "extra", "{}"))));
                break;
            case "tcp", "raw":
                if (!"none".equals(param(link, "headerType", "none"))) {
                    throw new Exception("Профили TCP с маскировкой HTTP не поддерживаются");
                }
                break;
            default:
                throw new Exception("Неподдерживаемый транспорт VLESS");
        }

        // Uri.getPort returns -1 when the link has no port, so such links use 443.
        int port = link.getPort() == -1 ? 443 : link.getPort();
        if (port < 1 || port > 65535) throw new Exception("Проверьте порт сервера");

        JSONObject user = obj(
                "id", uuid,
                "flow", param(link, "flow", ""),
                "encryption", param(link, "encryption", "none"));
        JSONObject proxy = obj(
                "tag", "proxy",
                "protocol", "vless",
                "settings", obj("vnext", new JSONArray().put(obj(
                        "address", link.getHost().replace("[", "").replace("]", ""),
                        "port", port,
                        "users", new JSONArray().put(user)))),
                "streamSettings", stream);

        // Дополнительные настройки фрагментации добавляются в streamSettings
        fragments.apply(stream);

        JSONObject tun = obj("tag", "tun", "protocol", "tun",
                "settings", obj("name", "xray0", "MTU", 1500));
        JSONObject dnsOut = obj("tag", "dns-out", "protocol", "dns", "settings", obj());
        // Port 53 traffic from tun goes to the dns outbound; it is put first in rules, ahead of
        // the per-network rules.
        JSONObject dnsInput = obj("type", "field",
                "inboundTag", new JSONArray().put("tun"),
                "port", "53", "outboundTag", "dns-out");
        JSONObject dns = obj("servers", new JSONArray()
                .put("https://1.1.1.1/dns-query")
                .put("https://8.8.8.8/dns-query"));

        JSONArray rules = new JSONArray().put(dnsInput);
        JSONArray outbounds = new JSONArray().put(proxy).put(dnsOut);

        // Отдельные выходы для TCP и UDP, чтобы статистика считалась по каждому
        for (String prefix : new String[]{"tcp", "udp"}) {
            String tag = "app-" + prefix;
            rules.put(obj("type", "field",
                    "inboundTag", new JSONArray().put("tun"),
                    "network", prefix, "outboundTag", tag));
            // Copying through toString gives each of app-tcp and app-udp independent objects, so
            // changing the tag leaves proxy and the other copy untouched.
            outbounds.put(new JSONObject(proxy.toString()).put("tag", tag));
        }

        JSONObject policy = obj("system", obj(
                "statsOutboundUplink", true,
                "statsOutboundDownlink", true));

        // DNS запрашивает только IPv4-адреса, если это включено
        if (ipv4) {
            dns.put("queryStrategy", "UseIPv4");
        }

        return obj(
                "log", obj("loglevel", "none"),
                "dns", dns,
                "stats", obj(),
                "policy", policy,
                "routing", obj("rules", rules),
                "inbounds", new JSONArray().put(tun),
                "outbounds", outbounds).toString();
    }

    /**
     * A parameter with an empty value is treated as missing and yields fallback.
     */
    static String param(Uri link, String name, String fallback) {
        String value = link.getQueryParameter(name);
        return value == null || value.isEmpty() ? fallback : value;
    }

    /**
     * Arguments alternate key then value; keys must be Strings, and an odd count throws
     * ArrayIndexOutOfBoundsException; with no arguments the result is an empty object.
     */
    static JSONObject obj(Object... pairs) throws Exception {
        JSONObject item = new JSONObject();
        for (int index = 0; index < pairs.length; index += 2) {
            item.put((String) pairs[index], pairs[index + 1]);
        }
        return item;
    }
}
