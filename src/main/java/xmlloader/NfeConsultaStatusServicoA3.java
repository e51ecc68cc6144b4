package xmlloader;

import java.io.File;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

/* Situacao da NF-e pela chave com o token A3: provedor SunPKCS11 configurado pelo arquivo da pasta de
   configuracao, PIN = senha do certificado */
public class NfeConsultaStatusServicoA3 extends ConexaoSefaz
{
    static final String ARQUIVO_TOKEN = "TokenA3.cfg";

    static Provider ProvedorToken = null;

    public static String ConsultaSituacao(String[] args) throws Exception
    {
        // The provider is configured and added once per JVM; later changes to PastaConfig or to
        // TokenA3.cfg are not seen.
        if(ProvedorToken == null){
            ProvedorToken = Security.getProvider("SunPKCS11").configure(new File(PastaConfig, ARQUIVO_TOKEN).getPath());
            Security.addProvider(ProvedorToken);
        }

        KeyStore Token = KeyStore.getInstance("PKCS11", ProvedorToken);
        // With a null stream the token is opened by the PIN alone; a wrong PIN makes load throw an
        // IOException.
        Token.load(null, SenhaCertificado.toCharArray());
        return NFeConsultaStatusServicoA1.ConsultaChave(Token);
    }
}
