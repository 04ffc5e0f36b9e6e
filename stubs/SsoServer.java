/*
 * Substituto (stand-in) do servidor de autenticação central (Sentinela), que não faz parte deste projeto.
 * Servidor OAuth 2 mínimo (authorization code) sobre o HTTP do JDK, com usuários, papéis e categorias
 * lidos de sso.properties. Uso: java stubs/SsoServer.java [porta] [arquivo de dados]
 *
 *   GET  /oauth/authorize?client_id&redirect_uri[&login]  formulário de login; com login, redireciona a redirect_uri?code=
 *   POST /oauth/token   (Basic client_id:secret; code, redirect_uri)  {"access_token": ...}
 *   GET  /user?details=true   (Bearer)  {principal:{username, authorities:[{authority}]}, details:{idUsuario, nome}}
 *   GET  /categoria?role=     (Bearer)  {nome, recursos:[...]} de um papel do usuário
 *   GET  /logout              página de saída
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SsoServer {

    private static final Properties dados = new Properties();
    /** código de autorização -> {login, client_id, redirect_uri}; cada código vale uma vez */
    private static final Map<String, String[]> codigos = new ConcurrentHashMap<>();
    /** token de acesso -> login */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int porta = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        try (FileReader leitor = new FileReader(args.length > 1 ? args[1] : "stubs/sso.properties", StandardCharsets.UTF_8)) {
            dados.load(leitor);
        }
        HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", porta), 0);
        servidor.createContext("/oauth/authorize", SsoServer::authorize);
        servidor.createContext("/oauth/token", SsoServer::token);
        servidor.createContext("/user", SsoServer::user);
        servidor.createContext("/categoria", SsoServer::categoria);
        servidor.createContext("/logout", t -> responder(t, 200, "text/html", "<html><body><h1>Sessão encerrada</h1></body></html>"));
        servidor.start();
        System.out.println("SsoServer em http://localhost:" + porta);
    }

    private static void authorize(HttpExchange t) throws IOException {
        Map<String, String> p = parametros(t.getRequestURI().getRawQuery());
        String clientId = p.get("client_id"), redirectUri = p.get("redirect_uri"), login = p.get("login");
        if (dados.getProperty("cliente." + clientId) == null || redirectUri == null) {
            responder(t, 400, "text/plain", "cliente ou redirect_uri inválido");
        } else if (login == null || dados.getProperty("usuario." + login) == null) {
            responder(t, 200, "text/html", "<html><body><h1>Sentinela</h1><form method='get'>"
                + "<input type='hidden' name='client_id' value='" + clientId + "'>"
                + "<input type='hidden' name='redirect_uri' value='" + redirectUri + "'>"
                + "Login: <input name='login'> <button type='submit'>Entrar</button></form></body></html>");
        } else {
            String code = UUID.randomUUID().toString();
            codigos.put(code, new String[] {login, clientId, redirectUri});
            t.getResponseHeaders().add("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code);
            responder(t, 302, "text/plain", "");
        }
    }

    private static void token(HttpExchange t) throws IOException {
        String[] cliente = credenciais(t);
        Map<String, String> p = parametros(new String(t.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String[] codigo = p.get("code") == null ? null : codigos.remove(p.get("code"));
        if (cliente == null || !cliente[1].equals(dados.getProperty("cliente." + cliente[0]))) {
            responder(t, 401, "text/plain", "cliente não autenticado");
        } else if (codigo == null || !codigo[1].equals(cliente[0]) || !codigo[2].equals(p.get("redirect_uri"))) {
            responder(t, 400, "text/plain", "código inválido");
        } else {
            String token = UUID.randomUUID().toString();
            tokens.put(token, codigo[0]);
            responder(t, 200, "application/json", "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\"}");
        }
    }

    private static void user(HttpExchange t) throws IOException {
        String login = usuarioDoToken(t);
        if (login == null) {
            return;
        }
        String[] usuario = dados.getProperty("usuario." + login).split(";");
        StringBuilder json = new StringBuilder("{\"principal\":{\"username\":" + texto(login) + ",\"authorities\":[");
        List<String> papeis = Arrays.asList(usuario[2].split(","));
        for (int i = 0; i < papeis.size(); i++) {
            json.append(i > 0 ? "," : "").append("{\"authority\":").append(texto(papeis.get(i))).append("}");
        }
        json.append("]}");
        if ("true".equals(parametros(t.getRequestURI().getRawQuery()).get("details"))) {
            json.append(",\"details\":{\"idUsuario\":").append(usuario[0]).append(",\"nome\":").append(texto(usuario[1])).append("}");
        }
        responder(t, 200, "application/json", json.append("}").toString());
    }

    private static void categoria(HttpExchange t) throws IOException {
        String login = usuarioDoToken(t);
        if (login == null) {
            return;
        }
        String role = parametros(t.getRequestURI().getRawQuery()).get("role");
        String categoria = dados.getProperty("categoria." + role);
        if (categoria == null || !Arrays.asList(dados.getProperty("usuario." + login).split(";")[2].split(",")).contains(role)) {
            responder(t, 403, "text/plain", "papel não pertence ao usuário");
            return;
        }
        String[] campos = categoria.split(";");
        StringBuilder json = new StringBuilder("{\"nome\":" + texto(campos[0]) + ",\"recursos\":[");
        String[] recursos = campos.length > 1 ? campos[1].split(",") : new String[0];
        for (int i = 0; i < recursos.length; i++) {
            json.append(i > 0 ? "," : "").append(texto(recursos[i]));
        }
        responder(t, 200, "application/json", json.append("]}").toString());
    }

    /** login do token Bearer da requisição; responde 401 e devolve null quando o token não vale */
    private static String usuarioDoToken(HttpExchange t) throws IOException {
        String autorizacao = t.getRequestHeaders().getFirst("Authorization");
        String login = autorizacao != null && autorizacao.startsWith("Bearer ") ? tokens.get(autorizacao.substring(7)) : null;
        if (login == null) {
            responder(t, 401, "text/plain", "token inválido");
        }
        return login;
    }

    /** {client_id, secret} do cabeçalho Basic, ou null */
    private static String[] credenciais(HttpExchange t) {
        String autorizacao = t.getRequestHeaders().getFirst("Authorization");
        if (autorizacao == null || !autorizacao.startsWith("Basic ")) {
            return null;
        }
        String[] partes = new String(Base64.getDecoder().decode(autorizacao.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return partes.length == 2 ? partes : null;
    }

    private static Map<String, String> parametros(String query) {
        Map<String, String> mapa = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String par : query.split("&")) {
                String[] kv = par.split("=", 2);
                mapa.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return mapa;
    }

    private static String texto(String valor) {
        return "\"" + valor.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void responder(HttpExchange t, int status, String tipo, String corpo) throws IOException {
        byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
        t.getResponseHeaders().add("Content-Type", tipo + "; charset=UTF-8");
        t.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = t.getResponseBody()) {
            out.write(bytes);
        }
    }
}
