/*
 * Repeats the NF-e checks with certificate type "2". Here the certificate password is the token
 * PIN, and TokenA3.cfg in the configuration folder sets up the SunPKCS11 provider. The provider is
 * kept in a static field, so both runs in this test share it.
 */
package xmlloader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/* NF-e com o token A3 (SoftHSM2), pelo MainCriptoParam.main com o GreenMail e o simulador da SEFAZ */
class TokenA3Test
{
    static Ambiente ambiente(String cPin) throws Exception
    {
        Ambiente amb = new Ambiente("senha", cPin, "2");
        amb.sefaz(SefazTest.chave("31", "55", 1) + " 100 Autorizado o uso da NF-e", SefazTest.chave("31", "55", 3) + " 999 Rejeição: Erro não catalogado");
        // NfeConsultaStatusServicoA3 reads this file from the configuration folder when it first
        // configures the provider.
        Files.copy(new File(Ambiente.CERTIFICADOS, "TokenA3.cfg").toPath(), new File(amb.Conf, "TokenA3.cfg").toPath());
        return amb;
    }

    @Test
    void nfeComTokenA3() throws Exception
    {
        /* PIN errado antes: o token continua aberto depois de um PIN certo nesta JVM */
        Ambiente errado = ambiente("pin-errado");
        errado.envia("PIN", "p.xml", Ambiente.nfe(SefazTest.chave("31", "55", 1)));
        errado.executa();
        // A wrong PIN makes the token load fail with an IOException, and the attachment is then
        // saved as I_p.xml, without the NFE_ prefix.
        assertTrue(errado.log().contains("java.io.IOException: load failed"), errado.log());
        assertArrayEquals(new String[] {"I_p.xml"}, errado.Salva.list());

        Ambiente amb = ambiente(Ambiente.SENHA);
        amb.envia("Autorizada", "a.xml", Ambiente.nfe(SefazTest.chave("31", "55", 1)));
        amb.envia("Desconhecida", "b.xml", Ambiente.nfe(SefazTest.chave("31", "55", 2)));
        amb.envia("Erro SEFAZ", "c.xml", Ambiente.nfe(SefazTest.chave("31", "55", 3)));
        amb.executa();

        // With the right PIN, the results match the A1 run in SefazTest.
        assertArrayEquals(new String[] {"NFE_I_a.xml"}, amb.Salva.list());
        assertArrayEquals(new String[] {"NFE_NAUTORIZ_I_b.xml"}, amb.Erro.list());
        assertTrue(amb.lida("Autorizada"));
        assertFalse(amb.lida("Erro SEFAZ"));
    }
}
