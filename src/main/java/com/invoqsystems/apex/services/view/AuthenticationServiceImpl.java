/*
 * Authenticates against an in-memory list of people set through setPeople. Each login first finds
 * the person by target name and company through findPerson. Then authenticate decides the result
 * from hasMobileAccess and marks the person authenticated on success. The password login also
 * compares the stored password before that step.
 */
package com.invoqsystems.apex.services.view;

import com.invoqsystems.apex.model.Authentication;
import com.invoqsystems.apex.model.AuthenticationResultType;
import com.invoqsystems.apex.model.Person;

import java.util.ArrayList;
import java.util.List;

/**
 * AuthenticationService over the people it is given.
 */
public class AuthenticationServiceImpl implements AuthenticationService {

	private List<Person> people = new ArrayList<Person>();

	/********************************** Public Methods **************************************/

	public Authentication authenticateMobileGatewayLogin(String username, String password, String companyName, int timeout) {

		Person person = this.findPerson(username, companyName, null);

		// A wrong password returns a failed result without the person, unlike missing mobile
		// access, which returns the person.
		if (person == null || person.getPassword().equals(password) == false)
			return new Authentication(AuthenticationResultType.FAILED, null);

		return this.authenticate(person);
	}

	public Authentication authenticateMobileGatewayURLAliasLogin(String username, String companyName) {

		return this.authenticate(this.findPerson(username, companyName, null));
	}

	public Authentication authenticateMobileGatewayURLAliasLogin(String username, Long companyId) {

		return this.authenticate(this.findPerson(username, null, companyId));
	}

	/********************************** Private Methods *************************************/

	private Person findPerson(String username, String companyName, Long companyId) {

		// A null companyName or companyId turns that check off. So the alias login by id matches
		// on target name and organisation id only, and the first matching person in list order
		// wins.
		for (Person person : this.people) {
			if (person.getTargetName().equals(username)
					&& (companyName == null || person.getOrganization().getName().equals(companyName))
					&& (companyId == null || person.getOrganization().getId().equals(companyId)))
				return person;
		}
		return null;
	}

	private Authentication authenticate(Person person) {

		if (person == null)
			return new Authentication(AuthenticationResultType.FAILED, null);
		else if (person.getHasMobileAccess() == false)
			return new Authentication(AuthenticationResultType.FAILED, person);

		person.setAuthenticated(true);
		return new Authentication(AuthenticationResultType.SUCCESSFUL, person);
	}

	/********************************** Instance Accessor Methods ***************************/

	public void setPeople(List<Person> people) {

		this.people = people;
	}
}
