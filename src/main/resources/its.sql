-- Referentiel ITS (MariaDB) : mariadb -uroot < its.sql
DROP DATABASE IF EXISTS its;
CREATE DATABASE its CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'its'@'localhost' IDENTIFIED BY 'its';
CREATE USER IF NOT EXISTS 'its'@'127.0.0.1' IDENTIFIED BY 'its';
GRANT ALL ON its.* TO 'its'@'localhost';
GRANT ALL ON its.* TO 'its'@'127.0.0.1';
USE its;

-- sequence (GlobalParm.nextval)
CREATE TABLE car_sequence (id INT AUTO_INCREMENT PRIMARY KEY);

-- connexion et groupes (Contexte)
CREATE TABLE login (name VARCHAR(64) PRIMARY KEY, pass VARCHAR(64) BINARY, pid INT, language INT DEFAULT 0);
CREATE TABLE person (person_id INT PRIMARY KEY, last_name VARCHAR(64), first_name VARCHAR(64));
CREATE TABLE profilperson (person_id INT, profil_id INT, date_debut_valid DATE, date_fin_valid DATE);
CREATE TABLE responsibility (person_id INT, etn_function_id INT, entity_id INT, date_debut_valid DATE, date_fin_valid DATE);
CREATE TABLE relation (pid2 INT, etn_function_id INT, date_debut_valid DATE, date_fin_valid DATE);

-- droits (rights, rightsDef)
CREATE TABLE rights_def (id INT PRIMARY KEY, autorite VARCHAR(64), description VARCHAR(255), defaultrights INT,
  masque INT DEFAULT 255, parentautorite VARCHAR(64));
CREATE TABLE rights_def_level (defid INT, levelid INT, description VARCHAR(255), implication INT, bitposition INT);
CREATE TABLE nodes (node INT, autorite VARCHAR(64), clef VARCHAR(64), autoriteproprio VARCHAR(64), clefproprio VARCHAR(64),
  etat INT DEFAULT 1, KEY (autorite, clef), KEY (node));
CREATE TABLE rights (id INT AUTO_INCREMENT PRIMARY KEY, node INT, eid INT, prid INT, pid INT, fid INT, f2id INT,
  access_type INT, KEY (node));
INSERT INTO rights_def (id, autorite, description, defaultrights, masque, parentautorite) VALUES
  (1, 'menu', 'Menus', 0, 255, 'menu');
INSERT INTO rights_def_level (defid, levelid, description, implication, bitposition) VALUES
  (1, 1, 'lecture', 1, 0), (1, 2, 'ecriture', 3, 1), (1, 3, 'administration', 15, 3);

-- menus (administration.Menu)
CREATE TABLE menus (menu_id INT AUTO_INCREMENT PRIMARY KEY, file_name VARCHAR(255), img VARCHAR(255), img_on VARCHAR(255),
  img_off VARCHAR(255), target VARCHAR(64), parent_link_id INT, menu_label VARCHAR(255), display_order INT DEFAULT 9,
  fils INT DEFAULT 0, pos VARCHAR(255));

-- traductions (LangWriter)
CREATE TABLE langue_msg (langue_ref VARCHAR(255) PRIMARY KEY, langue_1 VARCHAR(255), langue_2 VARCHAR(255));

-- workflow (beans.Wf)
CREATE TABLE wf_def (id INT AUTO_INCREMENT PRIMARY KEY, nom VARCHAR(255), groupe INT, type CHAR(1) DEFAULT 'S',
  next_ok VARCHAR(255), next_ko VARCHAR(255), prev VARCHAR(255), description VARCHAR(255), timeout INT DEFAULT 0,
  rdv VARCHAR(8) DEFAULT 'OR', events INT DEFAULT 0, action_type INT DEFAULT 0, action VARCHAR(255), def_val INT DEFAULT 1);
CREATE TABLE wf_param_def (processid INT, nom VARCHAR(255), valeur TEXT, KEY (processid));
CREATE TABLE wf_step (id INT AUTO_INCREMENT PRIMARY KEY, stepdef INT, processid INT, parent INT, creation DATETIME,
  timeout DATETIME, state INT DEFAULT 0, complete INT DEFAULT 0);
CREATE TABLE wf_param (processid INT, nom VARCHAR(255), valeur TEXT, KEY (processid));
CREATE TABLE wf_test (cle INT, step INT, ope VARCHAR(64));
CREATE TABLE graphics (id INT, type INT, graph BLOB, PRIMARY KEY (id, type));

-- travaux asynchrones (AsyncJob, AsyncServ)
CREATE TABLE post_work (cle INT AUTO_INCREMENT PRIMARY KEY, famille VARCHAR(64), clef_client INT, operation VARCHAR(255),
  date_insertion DATETIME, priorite DATETIME, flag INT DEFAULT 0, classe VARCHAR(255), statut INT DEFAULT 0,
  instance_agent VARCHAR(64), in_agent DATETIME, out_agent DATETIME, erreur INT, KEY (famille, statut, priorite));
CREATE TABLE work_agents (instance_agent VARCHAR(64) PRIMARY KEY, famille VARCHAR(64), statut INT DEFAULT 0, stop INT DEFAULT 0,
  timeout INT DEFAULT 0, starttime DATETIME, lastcheck DATETIME, curcle INT, countErr INT DEFAULT 0, WorkTime BIGINT DEFAULT 0,
  WCount INT DEFAULT 0, machine VARCHAR(255));
INSERT INTO work_agents (instance_agent, famille, timeout) VALUES ('WF1', 'WF', 5), ('TEST1', 'TEST', 2);

-- semaphores des familles : semfree signale du travail, semWait l'attend
CREATE TABLE sem_work (famille VARCHAR(64) PRIMARY KEY, n INT) ENGINE=MEMORY;
DELIMITER //
CREATE FUNCTION semfree(f VARCHAR(64), v INT) RETURNS INT NOT DETERMINISTIC MODIFIES SQL DATA
BEGIN
  INSERT INTO sem_work VALUES (f, 1) ON DUPLICATE KEY UPDATE n = n + 1;
  RETURN v;
END//
CREATE FUNCTION semWait(f VARCHAR(64), t INT) RETURNS INT NOT DETERMINISTIC MODIFIES SQL DATA
BEGIN
  DECLARE k INT DEFAULT 0;
  WHILE k < t * 10 DO
    IF (SELECT count(*) FROM sem_work WHERE famille = f AND n > 0) > 0 THEN
      UPDATE sem_work SET n = 0 WHERE famille = f;
      RETURN 1;
    END IF;
    DO sleep(0.1);
    SET k = k + 1;
  END WHILE;
  RETURN 0;
END//
DELIMITER ;

-- referentiel des serveurs (Names.getFromBase)
CREATE TABLE ITSCAR_SERVER (SERVER_ID INT PRIMARY KEY, SERVER_NAME VARCHAR(255), protocole VARCHAR(8), PRIORITY INT);
CREATE TABLE ITSCAR_SERVICES (service_id INT PRIMARY KEY, name VARCHAR(64));
CREATE TABLE ITSCAR_SERVICE_INSTANCE (SERVER_ID INT, SERVICE_ID INT, max_instance INT);
INSERT INTO ITSCAR_SERVER VALUES (1, 'localhost:6543', 'ITS', 1);
INSERT INTO ITSCAR_SERVICES VALUES (1, 'MySql'), (2, 'Postgres');
INSERT INTO ITSCAR_SERVICE_INSTANCE VALUES (1, 1, 10), (1, 2, 10);
