/*
 * Caches policies by id in memory, falling back to a policy file on a miss and saving newly
 * received policies to such files. getPolicy checks the map and then calls loadPolicyFromFile,
 * while storePolicies turns each new Policy2 into a Policy, caches it and writes it out. Both file
 * paths read the service id from the LicenseContext, so setContext must be called first.
 */
package unnamed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.ralbedor.android.cypherdrm.license.licenseFolder.CypherFile;
import jp.co.ralbedor.android.cypherdrm.license.model.Policy;

public class PolicyManager {
    public Map<String, Policy> policies;
    public LicenseContext lcx1;

    public PolicyManager() {
        policies = new HashMap<String, Policy>();
    }

    public Policy getPolicy(String policyId) {
        if (policies.containsKey(policyId)) {
            return policies.get(policyId);
        } else {
            if (loadPolicyFromFile(policyId))
                return policies.get(policyId);
            else
                return null;
        }
    }

    public void setContext(LicenseContext licenseContext) {
        lcx1 = licenseContext;
    }

    public boolean storePolicies(List<Policy2> policies2) throws auth.error.AuthException {
        // Null or empty input is a no-op; every path that completes without an exception returns
        // true.
        if (policies2 == null || policies2.size() == 0)
            return true;

        for (Policy2 x : policies2) {
            // Ids already cached are skipped, so this manager writes each policy id to a file at
            // most once.
            if (policies.containsKey(x.getPolicyId()))
                continue;

            Policy p = new Policy(lcx1.getServiceId(), x);
            policies.put(x.getPolicyId(), p);

            CypherFile policyFile = new CypherFile(FileType.POLICY_FILE);
            policyFile.setNewFile();
            policyFile.setDataSource(p);
            policyFile.saveFile();
        }

        return true;
    }

    public final boolean loadPolicyFromFile(String policyId) {
        Policy tmpPol = new Policy();
        tmpPol.setServiceId(lcx1.getServiceId());
        tmpPol.setPolicyId(policyId);

        CypherFile policyFile = new CypherFile(FileType.POLICY_FILE);
        policyFile.setDataSource(tmpPol);
        boolean succ = policyFile.readFile();
        // Only a successful read is cached; on failure false is returned and getPolicy yields
        // null.
        if (succ)
            policies.put(policyId, (Policy) policyFile.getDataSource());
        return succ;
    }

}
