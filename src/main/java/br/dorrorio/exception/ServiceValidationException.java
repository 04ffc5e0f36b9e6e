package br.dorrorio.exception;

/**
 * Erro de validação de um serviço, como a recusa do servidor de autenticação
 */
public class ServiceValidationException extends Exception {

    public ServiceValidationException(String message) {
        super(message);
    }

    public ServiceValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
