/*
 * Holds one roster contact: a non-empty user ID that never changes, plus work, contact, privacy,
 * presence and name details, each reachable through a getter and setter or through a JavaFX
 * property. Every detail uses the same lazy scheme: the value sits in a plain field until the
 * matching property method is first called. At that point a property is created from the field's
 * current value, and from then on getters and setters use only the property. Two string bindings
 * build display names from the first, father and mother names and fall back to the ID. Those
 * names, the state icon and the ID feed the ImService overrides for text, image and tooltip.
 */
package cl.pelnorex.imclient;

import cl.pelnorex.imclient.im.UserPrivacy;
import cl.pelnorex.imclient.im.UserState;
import cl.pelnorex.imclient.images.Images;

import javafx.beans.Observable;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableStringValue;
import javafx.scene.image.Image;
import javafx.scene.input.DataFormat;

/**
 * A contact within the user's roster.
 */
public final class Contact implements ImService {
    /**
     * A JavaFX data format identified by this class's fully qualified name. JavaFX refuses to
     * create a second DataFormat with an identifier already in use, so this one static instance is
     * the one to reuse rather than building another.
     */
    public static final DataFormat DATA_FORMAT = new DataFormat(Contact.class.getName());
    
    // General
    private final String userId;
    /**
     * Created on demand by idProperty; until then getID reads the final field directly.
     */
    private StringProperty userIdProperty;
    /**
     * Backing values used only while the matching property field below is still null. Once a
     * property exists, these fields are neither read nor written again, so they may hold a stale
     * value.
     */
    private String
    company,
    jobName,
    workStreet,
    county,
    city,
    country;
    /**
     * Each stays null until its accessor first runs, and takes its value from the backing field
     * above at that moment.
     */
    private StringProperty
    companyProperty,
    jobNameProperty,
    workStreetProperty,
    countyProperty,
    cityProperty,
    countryProperty;
    
    private String
    phone,
    fax,
    email;
    private StringProperty
    phoneProperty, 
    faxProperty,
    emailProperty;
    
    /**
     * Same split as the strings: a plain flag until blockedProperty is called, the property
     * afterwards.
     */
    private boolean blocked;
    private BooleanProperty blockedProperty;
    private boolean contactsOnly;
    private BooleanProperty contactsOnlyProperty;
    
    /**
     * Rejects both a null and an empty ID with NullPointerException. Every contact therefore
     * carries a non-empty ID that getID, the tooltip and the name bindings can fall back on.
     */
    public Contact(final String userId) {
        if (userId == null || userId.isEmpty())
            throw new NullPointerException("user ID is null or empty");
        
        this.userId = userId;
    }
    
    /**
     * Lazily wraps the ID. Because userId is final, the value given here is the only one the
     * property ever starts from.
     */
    public final ReadOnlyStringProperty idProperty() {
        if (userIdProperty == null)
            userIdProperty = new SimpleStringProperty(this, "id", userId);
        return userIdProperty;
    }
    
    public final String getID() {
        if (userIdProperty == null) return userId;
        return userIdProperty.get();
    }
    
    /**
     * Shows the pattern every accessor pair follows. setCompanyName("X") before this call stores X
     * in the field, and this call creates a property holding X. A later setCompanyName("Y")
     * changes only the property and so notifies its listeners.
     */
    public final StringProperty companyProperty() {
        if (companyProperty == null)
            companyProperty = new SimpleStringProperty(this, "company", company);
        return companyProperty;
    }
    
    public final String getCompanyName() {
        if (companyProperty == null) return company;
        return companyProperty.get();
    }
    
    /**
     * Once the property exists, the write must go through it; writing the field at that point
     * would be invisible to getters and to any bound control.
     */
    public final void setCompanyName(final String company) {
        if (companyProperty == null)
            this.company = company;
        else
            companyProperty.set(company);
    }
    
    public final StringProperty jobNameProperty() {
        if (jobNameProperty == null)
            jobNameProperty = new SimpleStringProperty(this, "jobName", jobName);
        return jobNameProperty;
    }
    
    public final String getJobName() {
        if (jobNameProperty == null) return jobName;
        return jobNameProperty.get();
    }
    
    public final void setJobName(final String jobName) {
        if (jobNameProperty == null)
            this.jobName = jobName;
        else
            jobNameProperty.set(jobName);
    }
    
    public final StringProperty streetProperty() {
        if (workStreetProperty == null)
            workStreetProperty = new SimpleStringProperty(this, "street", workStreet);
        return workStreetProperty;
    }
    
    public final String getWorkStreet() {
        if (workStreetProperty == null) return workStreet;
        return workStreetProperty.get();
    }
    
    public final void setWorkStreet(final String workStreet) {
        if (workStreetProperty == null)
            this.workStreet = workStreet;
        else
            workStreetProperty.set(workStreet);
    }
    
    public final StringProperty countyProperty() {
        if (countyProperty == null)
            countyProperty = new SimpleStringProperty(this, "county", county);
        return countyProperty;
    }
    
    public final String getCounty() {
        if (countyProperty == null) return county;
        return countyProperty.get();
    }
    
    public final void setCounty(final String county) {
        if (countyProperty == null)
            this.county = county;
        else
            countyProperty.set(county);
    }
    
    public final StringProperty cityProperty() {
        if (cityProperty == null)
            cityProperty = new SimpleStringProperty(this, "city", city);
        return cityProperty;
    }
    
    public final String getCity() {
        if (cityProperty == null) return city;
        return cityProperty.get();
    }
    
    public final void setCity(final String city) {
        if (cityProperty == null)
            this.city = city;
        else
            cityProperty.set(city);
    }
    
    public final StringProperty countryProperty() {
        if (countryProperty == null)
            countryProperty = new SimpleStringProperty(this, "country", country);
        return countryProperty;
    }
    
    public final String getCountry() {
        if (countryProperty == null) return country;
        return countryProperty.get();
    }
    
    public final void setCountry(final String country) {
        if (countryProperty == null)
            this.country = country;
        else
            countryProperty.set(country);
    }
    
    public final StringProperty phoneProperty() {
        if (phoneProperty == null)
            phoneProperty = new SimpleStringProperty(this, "phone", phone);
        return phoneProperty;
    }
    
    public final String getPhone() {
        if (phoneProperty == null) return phone;
        return phoneProperty.get();
    }
    
    public final void setPhone(final String phone) {
        if (phoneProperty == null)
            this.phone = phone;
        else
            phoneProperty.set(phone);
    }
    
    public final StringProperty faxProperty() {
        if (faxProperty == null)
            faxProperty = new SimpleStringProperty(this, "fax", fax);
        return faxProperty;
    }
    
    public final String getFax() {
        if (faxProperty == null) return fax;
        return faxProperty.get();
    }
    
    public final void setFax(final String fax) {
        if (faxProperty == null)
            this.fax = fax;
        else
            faxProperty.set(fax);
    }
    
    public final StringProperty emailProperty() {
        if (emailProperty == null)
            emailProperty = new SimpleStringProperty(this, "email", email);
        return emailProperty;
    }
    
    public final String getEmail() {
        if (emailProperty == null) return email;
        return emailProperty.get();
    }
    
    public final void setEmail(final String email) {
        if (emailProperty == null)
            this.email = email;
        else
            emailProperty.set(email);
    }
    
    public final BooleanProperty blockedProperty() {
        if (blockedProperty == null)
            blockedProperty = new SimpleBooleanProperty(this, "blocked", blocked);
        return blockedProperty;
    }
    
    /**
     * getStateImage calls this on every request, so the icon follows the flag without any binding.
     */
    public final boolean isBlocked() {
        if (blockedProperty == null) return blocked;
        return blockedProperty.get();
    }
    
    public final void setBlocked(final boolean blocked) {
        if (blockedProperty == null)
            this.blocked = blocked;
        else
            blockedProperty.set(blocked);
    }
    
    public final BooleanProperty contactsOnlyProperty() {
        if (contactsOnlyProperty == null)
            contactsOnlyProperty = new SimpleBooleanProperty(this, "contactsOnly", contactsOnly);
        return contactsOnlyProperty;
    }
    
    public final boolean isContactsOnly() {
        if (contactsOnlyProperty == null) return contactsOnly;
        return contactsOnlyProperty.get();
    }
    
    public final void setContactsOnly(boolean contactsOnly) {
        if (contactsOnlyProperty == null)
            this.contactsOnly = contactsOnly;
        else
            contactsOnlyProperty.set(contactsOnly);
    }
    
    /**
     * Starts as NONE rather than null, so getPrivacy has a value for a contact whose privacy was
     * never set.
     */
    private UserPrivacy privacy = UserPrivacy.NONE;
    private ObjectProperty<UserPrivacy> privacyProperty;
    public final ObjectProperty<UserPrivacy> privacyProperty() {
        if (privacyProperty == null)
            privacyProperty = new SimpleObjectProperty<>(this, "privacy", privacy);
        return privacyProperty;
    }
    public final UserPrivacy getPrivacy() {
        if (privacyProperty == null) return privacy;
        return privacyProperty.get();
    }
    public final void setPrivacy(final UserPrivacy privacy) {
        if (privacyProperty == null)
            this.privacy = privacy;
        else
            privacyProperty.set(privacy);
    }
    
    // Personal
    private UserState state = UserState.OFFLINE;
    /**
     * When first requested, takes the current state field, which starts as OFFLINE.
     */
    private ObjectProperty<UserState> stateProperty;
    private String
    name,
    fatherName,
    motherName;
    private StringProperty
    nameProperty,
    fatherNameProperty,
    motherNameProperty;
    /**
     * Each is built once on first request and then reused. Building either one also creates all
     * three name properties, because the binding listens to them.
     */
    private ObservableStringValue
    fullName,
    revFullName;
    
    /** The state of the user based on his online status (available, away, etc.) */
    public final ObjectProperty<UserState> stateProperty() {
        if (stateProperty == null)
            stateProperty = new SimpleObjectProperty<>(this, "state", state);
        return stateProperty;
    }
    
    /** Returns the user status based on his online status (available, away, etc.) */
    public final UserState getState() {
        if (stateProperty == null) return state;
        return stateProperty.get();
    }
    
    public final void setState(final UserState state) {
        if (stateProperty == null)
            this.state = state;
        else
            stateProperty.set(state);
    }
    
    /** Returns the image icon that represents the user's current state. */
    public final Image getStateImage() {
        // A blocked contact shows the blocked icon whatever its presence state; only an unblocked
        // contact gets the icon from its state.
        if (isBlocked()) return Images.userBlocked;
        return getState().getImage();
    }
    
    /** The user's first name. */
    public final StringProperty nameProperty() {
        // Calling this, directly or through either name binding, switches getName and setName to
        // the property from then on.
        if (nameProperty == null)
            nameProperty = new SimpleStringProperty(this, "name", name);
        return nameProperty;
    }
    
    /** Returns the user's first name (if applicable). */
    public final String getName() {
        if (nameProperty == null) return name;
        return nameProperty.get();
    }
    
    public final void setName(final String name) {
        if (nameProperty == null)
            this.name = name;
        else
            nameProperty.set(name);
    }
    
    /** The user's father family name. */
    public final StringProperty fatherNameProperty() {
        if (fatherNameProperty == null)
            fatherNameProperty = new SimpleStringProperty(this, "fatherName", fatherName);
        return fatherNameProperty;
    }
    
    /** Returns the user's father family name (if applicable). */
    public final String getFatherName() {
        if (fatherNameProperty == null) return fatherName;
        return fatherNameProperty.get();
    }
    
    public final void setFatherName(final String fatherName) {
        if (fatherNameProperty == null)
            this.fatherName = fatherName;
        else
            fatherNameProperty.set(fatherName);
    }
    
    /** The user's mother family name. */
    public final StringProperty motherNameProperty() {
        if (motherNameProperty == null)
            motherNameProperty = new SimpleStringProperty(this, "motherName", motherName);
        return motherNameProperty;
    }
    
    /** Returns the user's mother family name (if applicable). */
    public final String getMotherName() {
        if (motherNameProperty == null) return motherName;
        return motherNameProperty.get();
    }
    
    public final void setMotherName(final String motherName) {
        if (motherNameProperty == null)
            this.motherName = motherName;
        else
            motherNameProperty.set(motherName);
    }
    
    /**
     * The full name of the user based on his first name and family names ("John Smith").
     * If these values are unknown, uses the user's ID.
     */
    public final ObservableStringValue fullNameProperty() {
        if (fullName == null) {
            // The instance initializer registers the three name properties as dependencies. The
            // binding is therefore invalidated whenever any name changes and is recomputed on the
            // next get. Because those property methods have now run, the getters inside
            // computeValue read from the properties.
            fullName = new StringBinding() {{
                bind(nameProperty());
                bind(fatherNameProperty());
                bind(motherNameProperty());
            }
            // Joins the family names first, then puts the first name in front. Father Smith,
            // mother Jones and name John give "John Smith Jones". Mother Jones alone gives "<?>
            // Jones", the placeholder standing where the father name is missing. Name John alone
            // gives "John".
            @Override protected final String computeValue() {
                String s, p;
                p = getFatherName();
                s = getMotherName();
                if (s != null && !s.isEmpty()) {
                    if (p != null && !p.isEmpty())
                        p += " " + s;
                    else
                        p = "<?> " + s;
                }
                s = getName();
                if (s != null && !s.isEmpty()) {
                    if (p != null && !p.isEmpty())
                        p = s + " " + p;
                    else
                        p = s;
                }
                // Reached only when every name is null or empty; the constructor guarantees the ID
                // is neither.
                if (p == null || p.isEmpty()) p = getID();
                return p;
            }};
        }
        return fullName;
    }
    
    /** Returns the full name of the user based on his first name and family names ("John Smith"). */
    public final String getFullName() {
        // Goes through the binding, so the first call also creates the binding and the name
        // properties.
        return fullNameProperty().get();
    }
    
    /**
     * The full name of the user based on his last and first names ("Smith, John").
     * If these values are unknown, uses the user's ID.
     */
    public final ObservableStringValue revFullNameProperty() {
        if (revFullName == null) {
            // Same three dependencies as fullNameProperty, kept as a separate binding because the
            // word order differs.
            revFullName = new StringBinding() {{
                bind(nameProperty());
                bind(fatherNameProperty());
                bind(motherNameProperty());
            }
            // Same family-name step, but the first name is appended after a comma. Father Smith,
            // mother Jones and name John give "Smith Jones, John". Name John alone gives "John"
            // with no comma. Mother Jones with name John gives "<?> Jones, John".
            @Override protected final String computeValue() {
                String s, p;
                p = getFatherName();
                s = getMotherName();
                if (s != null && !s.isEmpty()) {
                    if (p != null && !p.isEmpty())
                        p += " " + s;
                    else
                        p = "<?> " + s;
                }
                s = getName();
                if (s != null && !s.isEmpty()) {
                    if (p != null && !p.isEmpty())
                        p += ", " + s;
                    else
                        p = s;
                }
                if (p == null || p.isEmpty()) p = getID();
                return p;
            }};
        }
        return revFullName;
    }
    
    public final String getRevFullName() {
        return revFullNameProperty().get();
    }
    
    // Overrides
    @Override
    public final String toString() {
        // String conversion, and through it getText, yields the surname-first form, such as
        // "Smith, John".
        return getRevFullName();
    }

    @Override
    public final String getText() {
        return toString();
    }

    @Override
    public final Image getImage() {
        return getStateImage();
    }

    @Override
    public final String getToolTipText() {
        // The tooltip shows the raw ID even when a name is known.
        return getID();
    }
}
